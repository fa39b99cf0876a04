/*
 * Finds a firmware-name reply in received bytes, maps the name to a printer model spec and a
 * version, and stores both through the PrinterInfoParser setters. parse scans for the frame, cuts
 * out the name and derives the version from it. An unfinished frame gives Incomplete, and an
 * unknown model or an unreadable version gives Failure.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.command.DisplayCommands
import com.starmicronics.stario10.printerspec.PrinterModelSpec
import com.starmicronics.stario10.printerspec.byFirmwareName
import com.starmicronics.stario10.util.ControlCode

internal class ModelInfoParser: PrinterInfoParser() {
    private val prefixBytes = DisplayCommands.PatternCommands.getPatternBytes().toList()

    override val bytes: List<Byte>
        get() = prefixBytes

    override fun parse(data: List<Byte>, dataLength: Int): ParseResult {
        // Six bytes is the shortest frame: four header bytes plus LF and NUL around an empty name.
        if (dataLength < 6) {
            return ParseResult(ParseState.Incomplete)
        }

        var firmware: String? = null
        var startIndex = 0
        var endIndex = 0

        // Response frame: ESC # * , <firmware name> LF NUL
        for (i in 0..dataLength - 6) {
            // Each position is tried as the start of the four-byte header, and a mismatch moves on
            // by one byte.
            if (data[i] != ControlCode.ESC.value ||
                data[i+1] != '#'.code.toByte()  ||
                data[i+2] != '*'.code.toByte()  ||
                data[i+3] != ','.code.toByte()) {
                continue
            }

            startIndex = i + 4

            // When j equals startIndex, data[j - 1] is the comma, so the earliest possible end is
            // LF NUL right after it, which gives an empty name.
            for (j in startIndex until dataLength) {
                if (data[j - 1] != ControlCode.LF.value ||
                    data[j]     != ControlCode.NULL.value) {
                    continue
                }
                // endIndex is the last name byte; with the header at 0, three name bytes, LF at 7
                // and NUL at 8, endIndex is 6 and the name covers indices 4 to 6.
                endIndex = j - 2
                firmware = String(data.subList(startIndex, endIndex + 1).toByteArray(), Charsets.US_ASCII)
                break
            }
            // A header with no terminator yet lets the scan try later positions; if none
            // completes, the result is Incomplete.
            if (firmware != null) {
                break
            }
        }

        if (firmware == null) {
            return ParseResult(ParseState.Incomplete)
        }

        val spec = PrinterModelSpec.byFirmwareName(firmware)
        var version: String? = null

        // For SP700, the version is the name without its first two characters. Other models need
        // exactly one "Ver" in the name, and the text after it becomes the version. A name with no
        // "Ver" or with several of them leaves version null, which leads to Failure.
        if (spec.modelValue == StarPrinterModel.SP700) {
            version = firmware.substring(2)
        } else {
            val firmwareSections = firmware.split(VERSION_PREFIX)
            if (firmwareSections.size == 2) version = firmwareSections[1]
        }

        return if (spec.modelValue != StarPrinterModel.Unknown && version != null) {
            setPrinterInfo(spec)
            setVersion(version)

            // The range runs from the ESC at startIndex - 4 to one past the NUL, since endIndex +
            // 3 equals j + 1.
            ParseResult(ParseState.Success, Range(startIndex - 4, endIndex + 3))
        } else {
            ParseResult(ParseState.Failure)
        }
    }

    companion object{
        private const val VERSION_PREFIX = "Ver"
    }
}
