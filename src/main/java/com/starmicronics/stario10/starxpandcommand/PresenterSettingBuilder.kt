package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.starxpandcommand.presenter.LedAutomaticBlinkParameter
import com.starmicronics.stario10.starxpandcommand.presenter.ModeParameter

/**
 * Class builder to issue the StarXpand commands to customize the presenter.
 */
class PresenterSettingBuilder {
    /**
     * Each setting call appends a new entry, so calling the same setting twice keeps both entries,
     * in order.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "Presenter",
        "contents" to arrayListOf<Map<String, Any>>()
    )

    /**
     * Set the presenter mode of operation.
     *
     * @param parameter Parameter of settingMode.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun settingMode(parameter: ModeParameter): PresenterSettingBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Mode",
            "parameter" to linkedMapOf(
                "loop" to parameter.loop,
                "hold" to parameter.hold,
                "retract" to parameter.retract,
                "hold_time" to parameter.holdTime
            )
        ))

        // All four mode values are sent in every entry, so the caller cannot leave one out;
        // hold_time is passed on unchanged.
        return this
    }

    /**
     * Set the specified LED embedded into a presenter to blink automatically.
     *
     * @param parameter Parameter of settingLedAutomaticBlink.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun settingLedAutomaticBlink(parameter: LedAutomaticBlinkParameter): PresenterSettingBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Led.AutomaticBlink",
            "parameter" to linkedMapOf(
                "type" to StarXpandCommandParameterConverter.convert(parameter.type),
                "on_time" to parameter.onTime,
                "off_time" to parameter.offTime
            )
        ))

        // The LED type goes through the shared converter to its wire form, while on_time and
        // off_time are passed through unchanged.
        return this
    }
}
