/*
 * Converts a command string into printer bytes by passing it to a native library over JNI, along
 * with text names for the printer's emulation and model.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerspec.EmulationResolver

class StarXpandCommandParser(emulation: StarPrinterEmulation, model: StarPrinterModel) {
    private val emulationStr = when (emulation) {
        StarPrinterEmulation.EscPos -> "EscPos"
        StarPrinterEmulation.EscPosMobile -> "EscPosMobile"
        StarPrinterEmulation.StarDot -> "StarDot"
        StarPrinterEmulation.StarLine -> "StarLine"
        StarPrinterEmulation.StarGraphic -> "StarGraphic"
        StarPrinterEmulation.StarPRNT -> "StarPRNT"
        // An Unknown emulation is passed to the native parser as an empty string.
        StarPrinterEmulation.Unknown -> ""
    }

    /**
     * A model that the resolver has no name for is passed as an empty string.
     */
    private val modelStr = EmulationResolver.getModelName(model) ?: ""

    fun parse(command: String): List<Byte> {
        // The library that provides parseFromJni has to be loaded before the native call below.
        System.loadLibrary("StarXpandCommandParser")

        return parseFromJni(command, emulationStr, modelStr).toList()
    }

    private external fun parseFromJni(command: String, emulation: String, model: String): ByteArray
}
