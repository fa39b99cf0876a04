/*
 * Decodes a one-byte status reply. Only the first byte is examined, with no scanning, and a byte
 * without both bit16 and bit32 set gives Failure.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.command.SettingCommands
import com.starmicronics.stario10.util.BitFlags

class SingleStatusByteParser : Parser {
    override val bytes = SettingCommands.VersionCommands.getVersionBytes().toList()

    private fun isStatusByte(value: Byte): Boolean =
        BitFlags(value).contains(BitFlags.bit16) && BitFlags(value).contains(BitFlags.bit32)

    private fun parseStatus(data: Byte): StarPrinterStatus {
        // A new status is built on each call, so no field carries over from an earlier reply.
        val status = StarPrinterStatus()

        status.paperEmpty = BitFlags(data).contains(BitFlags.bit1)
        status.coverOpen = BitFlags(data).contains(BitFlags.bit2)

        status.hasError = status.paperEmpty || status.coverOpen

        return status
    }

    private var _status: StarPrinterStatus? = null

    val status: StarPrinterStatus
        get() = _status ?: throw IllegalStateException("Parse is not succeeded.")

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // An empty buffer waits for more bytes instead of failing.
        if (length == 0) return ParseResult(ParseState.Incomplete)

        if (!isStatusByte(data[0])) {
            return ParseResult(ParseState.Failure)
        }

        _status = parseStatus(data[0])
        // The range covers only the status byte.
        return ParseResult(ParseState.Success, Range(0, 1))
    }
}
