/*
 * Collects bezel settings as an ordered list of command entries under the "Bezel" category. Each
 * setting call appends one map to the shared contents list and returns the same builder. The map
 * holds a "method" name and a "parameter" map. Calls can therefore be chained, and their order is
 * kept.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.bezel.LedAutomaticBlinkParameter

/**
 * BezelSettingBuilder is helper class for build StarXpand Command.
 * This builder is specified for Setting Bezel Command.
 */
class BezelSettingBuilder {
    /**
     * Linked maps keep keys in insertion order, so category comes before contents and every
     * parameter map keeps the key order written here.
     */
    internal val parameters: LinkedHashMap<String, Any> =
        linkedMapOf(
            "category" to "Bezel",
            "contents" to mutableListOf<Map<String, Any>>()
        )

    fun settingAutomaticPageLength(enable: Boolean): BezelSettingBuilder {
        // The cast holds because the initializer stores a mutable list under "contents"; replacing
        // that entry with another type would make it fail at runtime.
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = parameters["contents"]
                as MutableList<Map<String, Any>>
        updateContents.add(
            linkedMapOf(
                "method" to "AutomaticPageLength",
                "parameter" to linkedMapOf(
                    "enable" to enable
                )
            )
        )

        return this
    }

    fun settingLedAutomaticBlink(parameter: LedAutomaticBlinkParameter): BezelSettingBuilder {
        @Suppress("UNCHECKED_CAST")
        val updateContents: MutableList<Map<String, Any>> = this.parameters["contents"]
                as MutableList<Map<String, Any>>
        // The blink type goes through StarXpandCommandParameterConverter, while the on and off
        // times are stored as given with no range check here.
        updateContents.add(
            linkedMapOf(
                "method" to "Led.AutomaticBlink",
                "parameter" to linkedMapOf(
                    "type" to StarXpandCommandParameterConverter.convert(parameter.type),
                    "on_time" to parameter.onTime,
                    "off_time" to parameter.offTime
                )
            )
        )

        return this
    }
}
