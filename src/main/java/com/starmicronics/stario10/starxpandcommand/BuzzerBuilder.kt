/*
 * Builds the "Buzzer" command section. Each actionDrive call appends one "Action.Drive" entry to
 * the contents list in call order and returns the builder for chaining.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.buzzer.DriveParameter

/**
 * BuzzerBuilder is helper class for build StarXpand Command.
 * This builder is specified for Buzzer Command.
 *
 * @see DocumentBuilder
 */
class BuzzerBuilder {
    /**
     * Holds the category plus the list that actionDrive appends to; repeated calls add separate
     * entries rather than replacing earlier ones.
     */
    internal val parameters: LinkedHashMap<String, Any> =
        linkedMapOf(
            "category" to "Buzzer",
            "contents" to mutableListOf<Map<String, Any>>()
        )

    fun actionDrive(parameter: DriveParameter): BuzzerBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        // Only the channel is passed through StarXpandCommandParameterConverter; repeat, on_time
        // and off_time are stored unchanged from the DriveParameter.
        updateContents.add(
            linkedMapOf(
                "method" to "Action.Drive",
                "parameter" to linkedMapOf(
                    "channel" to StarXpandCommandParameterConverter.convert(parameter.channel),
                    "repeat" to parameter.repeat,
                    "on_time" to parameter.onTime,
                    "off_time" to parameter.offTime
                )
            )
        )

        return this
    }
}
