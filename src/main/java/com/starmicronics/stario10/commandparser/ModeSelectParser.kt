/*
 * Finds a five-byte mode-select reply in a receive buffer and keeps two flags read from its last
 * byte. The bytes property supplies the request to send, and parse is then run on the reply.
 * getFirstFlag and isConnected may only be read after a Success, because both throw while their
 * flag is still null.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.command.ModeCommand
import com.starmicronics.stario10.util.BitFlags
import com.starmicronics.stario10.util.ControlCode

/**
 * Parses the reply to ModeCommand.ModeSelect and exposes two flags taken from its fifth byte.
 */
class ModeSelectParser : Parser {
    /**
     * Built once, so bytes returns the same list every time.
     */
    private val requestBuffer: List<Byte> = ModeCommand.ModeSelect.getSelectBytes().toList()
    private var firstFlag: Boolean? = null
    private var secondFlag: Boolean? = null

    private fun setFirstFlag(value: Boolean) {
        firstFlag = value
    }

    private fun setSecondFlag(value: Boolean) {
        secondFlag = value
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Shorter buffers cannot hold a full reply, so they are reported as Incomplete without
        // scanning.
        val dataSize = 5

        if (length < dataSize) {
            return ParseResult(ParseState.Incomplete)
        }

        // Response: ESC RS 'B' 'A' followed by one flag byte
        for (index in 0..(length - dataSize)) {
            if (data[index + 0] == ControlCode.ESC.code
                && data[index + 1] == ControlCode.RS.code
                && data[index + 2] == 66.toByte()
                && data[index + 3] == 65.toByte()
            ) {
                setFirstFlag(BitFlags(data[index + 4]).contains(BitFlags.bit1))
                setSecondFlag(BitFlags(data[index + 4]).contains(BitFlags.bit2))
                // Only the first match is used, and the range starts at the header's offset, not
                // at zero.
                return ParseResult(ParseState.Success, Range(index, index + dataSize))
            }
        }

        // A buffer with no header is Incomplete rather than Failure, and flags from an earlier
        // successful parse stay in place.
        return ParseResult(ParseState.Incomplete)
    }

    override val bytes: List<Byte>
        get() = requestBuffer

    fun getFirstFlag(): Boolean {
        return firstFlag ?: error("Parse is not succeeded.")
    }

    val isConnected: Boolean
        get() = secondFlag ?: error("Parse is not succeeded.")
}
