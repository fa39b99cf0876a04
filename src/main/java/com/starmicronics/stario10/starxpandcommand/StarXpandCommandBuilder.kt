package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.json.JsonWriter

/**
 * The builder for StarXpand Command.
 */
class StarXpandCommandBuilder {
    companion object {
        private const val VERSION = "1.0.0"
    }

    var preSetting: PreSettingBuilder? = null

    private val parameters = linkedMapOf<String, Any>(
            "title" to "StarXpandCommand",
            "version" to VERSION,
            "contents" to mutableListOf<Any>())

    /**
     * Add a document command.
     *
     * @param builder [DocumentBuilder] The builder for document command
     */
    @Suppress("UNCHECKED_CAST")
    fun addDocument(builder: DocumentBuilder): StarXpandCommandBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(builder.parameters)
        // The document map is added as the same object, not copied, so later changes to that
        // DocumentBuilder still show in getCommands output.
        return this
    }

    /**
     * Create a JSON string for command based on parameters.
     *
     * @return String The value of commands
     */
    @Suppress("UNCHECKED_CAST")
    fun getCommands(): String {
        val commands = parameters["contents"] as MutableList<Map<String, Any>>

        // Add pre-settings commands
        preSetting?.let {
            // The pre-setting block is inserted at index 0 only for serialization, so it comes
            // before every document.
            commands.add(0, it.parameters)
        }

        val jsonWriter = JsonWriter()
        val json = jsonWriter.toJson(parameters)

        // Remove pre-settings commands
        if (preSetting != null) {
            // It is removed again so that repeated calls do not stack extra pre-setting entries.
            commands.removeAt(0)
        }

        return json
    }
}
