package com.starmicronics.stario10.starxpandcommand

import android.util.Base64
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveOneTimeSoundParameter
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.DriveRegisteredSoundParameter

/**
 * Class builder to issue the StarXpand commands for Melody Speaker.
 */
class MelodySpeakerBuilder {
    /**
     * The "category" key names this builder's command group, and "contents" collects one map per
     * action in call order.
     */
    internal val parameters: LinkedHashMap<String, Any> = linkedMapOf(
        "category" to "MelodySpeaker",
        "contents" to arrayListOf<Map<String, Any>>()
    )

    /**
     * Play sound that's registered in the device.
     *
     * @param parameter Parameter of actionDriveRegisteredSound.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun actionDriveRegisteredSound(parameter: DriveRegisteredSoundParameter): MelodySpeakerBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Action.Drive.RegisteredSound",
            "parameter" to linkedMapOf(
                "area" to StarXpandCommandParameterConverter.convert(parameter.area),
                "number" to parameter.number,
                "volume" to parameter.volume
            )
        ))

        // Area goes through the shared converter, while number and volume are passed as given with
        // no range check here.
        return this
    }

    /**
     * Play sound that's passed as a parameter.
     *
     * @param parameter Parameter of actionDriveOneTimeSound.
     * @return Current instance receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun actionDriveOneTimeSound(parameter: DriveOneTimeSoundParameter): MelodySpeakerBuilder {
        (parameters["contents"] as MutableList<Map<String, Any>>).add(linkedMapOf(
            "method" to "Action.Drive.OneTimeSound",
            "parameter" to linkedMapOf(
                "source" to Base64.encodeToString(parameter.source, Base64.NO_WRAP),
                "volume" to parameter.volume
            )
        ))

        // NO_WRAP keeps the Base64 text on one line with no inserted line breaks, so it can sit as
        // a single string value; an empty source array gives an empty string.
        return this
    }
}
