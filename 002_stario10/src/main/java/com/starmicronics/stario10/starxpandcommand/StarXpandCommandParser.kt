package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerspec.EmulationResolver

/**
 * Parses StarXpand command strings into printer bytes through the native StarXpandCommandParser library,
 * for the given emulation and printer model.
 *
 * @constructor Create a StarXpandCommandParser object for the specified emulation and model.
 */
class StarXpandCommandParser(
    emulation: StarPrinterEmulation,
    model: StarPrinterModel,
) {
    /**
     * The emulation name passed to the native parser; empty for an unknown emulation.
     */
    private val emulationStr: String = when (emulation) {
        // As a when expression over the enum it must stay exhaustive, so a new
        // StarPrinterEmulation constant fails to compile until it is mapped here.
        StarPrinterEmulation.EscPos -> "EscPos"
        StarPrinterEmulation.EscPosMobile -> "EscPosMobile"
        StarPrinterEmulation.StarDot -> "StarDot"
        StarPrinterEmulation.StarLine -> "StarLine"
        StarPrinterEmulation.StarGraphic -> "StarGraphic"
        StarPrinterEmulation.StarPRNT -> "StarPRNT"
        StarPrinterEmulation.Unknown -> ""
    }

    /**
     * The model name passed to the native parser; empty if the model has none.
     */
    private val modelStr: String = EmulationResolver.getModelName(model) ?: ""

    /**
     * Parses a command in native code.
     * @param command The command to parse.
     * @param emulation The emulation name to use.
     * @param model The model name to use.
     * @return The ByteArray result of the parsing.
     */
    private external fun parseFromJni(
        command: String,
        emulation: String,
        model: String,
    ): ByteArray

    /**
     * Parse a command string and return a List of Bytes.
     * @param command The command to parse.
     * @return The List of Bytes.
     */
    fun parse(command: String): List<Byte> {
        // This must run before the external call, or that call throws UnsatisfiedLinkError;
        // loading an already loaded library again returns without reloading it.
        System.loadLibrary("StarXpandCommandParser")
        // toList copies the returned array into a new list of boxed Bytes.
        return parseFromJni(command, emulationStr, modelStr).toList()
    }
}
