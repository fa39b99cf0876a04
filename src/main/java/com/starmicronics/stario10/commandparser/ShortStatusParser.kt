/*
 * Decodes a one-byte status reply into a StarPrinterStatus. parse checks that the byte has bit16
 * set and bit1 clear, maps its bits to status fields and stores the result. getStatus then returns
 * that result. bytes is the command sent to the printer to get this reply.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.command.SettingCommands
import com.starmicronics.stario10.util.BitFlags

internal class ShortStatusParser : Parser {
    private var status: StarPrinterStatus? = null
    private fun setStatus(value: StarPrinterStatus) { status = value }

    /**
     * Evaluated once when the parser is constructed.
     */
    override val bytes: List<Byte> = SettingCommands.SenseCommands.reset().toList()

    override fun parse(input: List<Byte>, length: Int): ParseResult {
        // An empty buffer means more data is needed, not a failure.
        if (length == 0) { return ParseResult(ParseState.Incomplete) }
        if (!this.isValidByte(input[0])) { return ParseResult(ParseState.Failure) }
        this.setStatus(this.parseStatus(input[0]))
        // The range marks only the first byte as consumed, with the end one past it, as
        // StatusParser does with index to index+4.
        return ParseResult(ParseState.Success, Range(0, 1))
    }

    private fun isValidByte(value: Byte): Boolean =
        !BitFlags(value).contains(BitFlags.bit1) &&
        BitFlags(value).contains(BitFlags.bit16)

    private fun parseStatus(data: Byte): StarPrinterStatus {
        val status = StarPrinterStatus()

        val paperSeparatorError       = BitFlags(data).contains(BitFlags.bit2)
        // Near-empty is reported when either bit4 or bit32 is set.
        val paperNearEmpty            = BitFlags(data).contains(BitFlags.bit4) || BitFlags(data).contains(BitFlags.bit32)
        val paperEmpty                = BitFlags(data).contains(BitFlags.bit8)
        val paperJamError             = BitFlags(data).contains(BitFlags.bit64)
        val drawerOpenCloseSignal     = BitFlags(data).contains(BitFlags.bit128)

        status.detailInternal.paperSeparatorError = paperSeparatorError
        status.paperNearEmpty                     = paperNearEmpty
        status.paperEmpty                         = paperEmpty
        status.detailInternal.paperJamError       = paperJamError
        status.drawerOpenCloseSignal              = drawerOpenCloseSignal
        // Near-empty and the drawer signal do not count as errors, so a byte with only bit4 among
        // the status bits gives paperNearEmpty true and hasError false.
        status.hasError                           = paperSeparatorError || paperEmpty || paperJamError

        return status
    }

    /**
     * Throws until a parse has succeeded. A later failed parse leaves the last stored status in
     * place.
     */
    fun getStatus(): StarPrinterStatus {
        status?.let {
            return it
        } ?: throw IllegalStateException("Parse is not succeeded.")
    }
}
