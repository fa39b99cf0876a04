package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.drawer.OpenParameter

/**
 * Class builder to issue the StarXpand commands for Drawer.
 */
class DrawerBuilder {
    /**
     * The "contents" entry must stay a mutable list, because actionOpen casts it to MutableList
     * and appends to it; entries keep the order in which the actions were called.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "Drawer",
        "contents" to arrayListOf<Map<String, Any>>()
    )

    /**
     * Open drawers connected via cash drawer ports.
     *
     * @param parameter Parameter of actionOpen.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun actionOpen(parameter: OpenParameter): DrawerBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Action.Open",
            "parameter" to linkedMapOf(
                "channel" to StarXpandCommandParameterConverter.convert(parameter.channel),
                "on_time" to parameter.onTime
            )
        ))

        // Returning the receiver lets calls be chained, and every call adds one more entry rather
        // than replacing an earlier one.
        return this
    }
}
