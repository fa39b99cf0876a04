/*
 * Extracts the model and firmware version from a text reply that begins with a fixed three-byte
 * marker and ends with LF followed by NULL. The text is looked up with byFirmwareName and split on
 * the version separator, and both results are stored through the PrinterInfoParser setters.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.command.DisplayCommands
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.printerspec.PrinterModelSpec
import com.starmicronics.stario10.printerspec.byFirmwareName
import com.starmicronics.stario10.util.ControlCode

class ModelParser : PrinterInfoParser() {

    override val bytes = DisplayCommands.ResetCommands.getResetBytes().toList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 5) return ParseResult(ParseState.Incomplete)

        var printerType: String? = null
        var startIndex = 0
        var lfIndex = 0

        // If a marker has no terminator yet, the search moves on to the next marker position.
        for (i in 0..(length - 5)) {
            if (!(
                        data[i] == 0x53.toByte() &&
                                data[i + 1] == 0x4D.toByte() &&
                                data[i + 2] == 0x2D.toByte())
            ) continue

            // Starting at i + 3 makes the earliest possible LF the byte right after the marker.
            for (j in i + 3 until length) {
                if (!(data[j - 1] == ControlCode.LF.code &&
                            data[j] == ControlCode.NULL.code)
                ) continue

                startIndex = i
                lfIndex = j
                // The text runs from the marker up to, but not including, the LF.
                printerType = String(
                    data.toByteArray().copyOfRange(i, lfIndex - 1),
                    charset = Charsets.US_ASCII
                )

                break
            }

            if (printerType != null) break
        }

        if (printerType == null) return ParseResult(ParseState.Incomplete)

        val printerModel: ModelDetectionInformation =
            PrinterModelSpec.byFirmwareName(printerType)

        // The text needs exactly one separator: NAMEVer1.0 splits into two parts and gives version
        // 1.0. No separator, or two, gives Failure, as does an unknown model.
        val additionalInfo = printerType.split(versionSeparator)
        val printerVersion = if (additionalInfo.count() == 2) additionalInfo[1] else null
        if (printerModel.model == StarPrinterModel.Unknown || printerVersion == null) {
            return ParseResult(ParseState.Failure)
        }

        setPrinterInfo(printerModel)
        setVersion(printerVersion)

        // The consumed range ends after the terminating NULL byte.
        return ParseResult(ParseState.Success, Range(startIndex, lfIndex + 1))
    }

    companion object {
        private const val versionSeparator = "Ver"
    }
}
