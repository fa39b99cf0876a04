/*
 * Searches a reply buffer for a four-byte status block and decodes it into a StarPrinterStatus.
 * The block is one lead byte followed by three follow bytes, each checked against its own bit
 * pattern. parse tries each start offset in turn. Subclasses choose through isStrict: strict mode
 * returns the first offset's outcome, and lenient mode skips failing offsets and keeps searching.
 * The status property throws until a block has been decoded.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.util.BitFlags

abstract class StatusParser : Parser{

    /**
     * The command byte sent to ask for this status. It is a var, so it can be reassigned after
     * construction.
     */
    override var bytes: List<Byte> = listOf(0x33)
    private var _status: StarPrinterStatus? = null
    private fun setStatus(value: StarPrinterStatus) { _status = value }
    abstract fun isStrict(): Boolean

    override fun parse(input: List<Byte>, length: Int): ParseResult {
        // In strict mode this returns at i = 0. In lenient mode one stray byte followed by a valid
        // block at offsets 1 to 4 gives Success with Range(1, 5). An Incomplete result stops the
        // loop in either mode.
        for (i in 0 until length) {
            val result = parseAt(input, length, i)
            if (!this.isStrict() && result.status == ParseState.Failure)  { continue }
            return result
        }
        // Reached on an empty buffer, or in lenient mode when every offset fails.
        return ParseResult(ParseState.Incomplete)
    }

    private fun parseAt(
        input: List<Byte>,
        length: Int,
        index: Int
    ): ParseResult {
        if (length <= index) { return ParseResult(ParseState.Incomplete) }
        if (!this.isValidLeadByte(input[index])) { return ParseResult(ParseState.Failure) }

        val end = index + 4
        // A valid lead byte with too few bytes after it waits for more data. For example, length 3
        // at index 0 returns Incomplete.
        if (length < end) { return ParseResult(ParseState.Incomplete) }

        // Only offsets 1 to 3 are checked here; the lead byte was already checked above.
        for (i in 1 until 4) {
            if (!this.isValidFollowByte(input[i + index])) { return ParseResult(ParseState.Failure) }
        }

        // The stored status is replaced only on success, so status keeps returning the last
        // successful parse.
        this.setStatus(this.parseStatus(input.subList(index, end)))

        return ParseResult(ParseState.Success, Range(index, end))
    }

    /**
     * A lead byte needs bit16 set and bits 1, 2 and 128 clear.
     */
    private fun isValidLeadByte(value: Byte): Boolean =
        !BitFlags(value).contains(BitFlags.bit1) &&
        !BitFlags(value).contains(BitFlags.bit2) &&
        BitFlags(value).contains(BitFlags.bit16) &&
        !BitFlags(value).contains(BitFlags.bit128)

    private fun isValidFollowByte(value: Byte): Boolean =
        !BitFlags(value).contains(BitFlags.bit16) &&
        !BitFlags(value).contains(BitFlags.bit128)

    private fun parseStatus(data: List<Byte>): StarPrinterStatus {
        val status = StarPrinterStatus()

        status.drawerOpenCloseSignal   = BitFlags(data[0]).contains(BitFlags.bit4)
        // hasError comes straight from bit8 of the lead byte and is not derived from the detail
        // flags below.
        status.hasError                = BitFlags(data[0]).contains(BitFlags.bit8)
        status.coverOpen               = BitFlags(data[0]).contains(BitFlags.bit32)
        status.detailInternal.paperSeparatorError = BitFlags(data[1]).contains(BitFlags.bit4)
        status.detailInternal.cutterError         = BitFlags(data[1]).contains(BitFlags.bit8)
        status.detailInternal.unrecoverableError  = BitFlags(data[1]).contains(BitFlags.bit32)
        // Both bits must be set: near-empty needs bit1 and bit2 of the third byte, and empty needs
        // bit4 and bit8.
        status.paperNearEmpty          = BitFlags(data[2]).contains(BitFlags.bit1) && BitFlags(data[2]).contains(BitFlags.bit2)
        status.paperEmpty              = BitFlags(data[2]).contains(BitFlags.bit4) && BitFlags(data[2]).contains(BitFlags.bit8)

        return status
    }

    /**
     * Throws IllegalStateException until parseAt has stored a decoded block.
     */
    val status: StarPrinterStatus get() {
        _status?.let {
            return it
        } ?: throw IllegalStateException("Parse is not succeeded.")

    }
}
