/*
 * Finds the first five-byte flag frame and stores two bits of its last byte as flag1 and flag2.
 * Both getters throw until a frame has been parsed, and no match gives Incomplete.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.command.ReceiptCommands
import com.starmicronics.stario10.util.BitFlags
import com.starmicronics.stario10.util.ControlCode

class FlagParser : Parser {
    override val bytes = ReceiptCommands.ReceiptModes.getReceiptModeOneBytes().toList()

    private var _flag1: Boolean? = null

    private var _flag2: Boolean? = null

    val flag1: Boolean
        get() = _flag1 ?: throw IllegalStateException("Parse is not succeeded.")

    val flag2: Boolean
        get() = _flag2 ?: throw IllegalStateException("Parse is not succeeded.")

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 5) return ParseResult(ParseState.Incomplete)

        // The bound length - 5 keeps the flag byte at i + 4 inside the buffer.
        for (i in 0..(length - 5)) {
            if (!(data[i] == ControlCode.ESC.code &&
                        data[i + 1] == ControlCode.RS.code &&
                        data[i + 2] == 0x42.toByte() &&
                        data[i + 3] == 0x31.toByte())
            ) continue

            _flag1 = BitFlags(data[i + 4]).contains(BitFlags.bit1)
            _flag2 = BitFlags(data[i + 4]).contains(BitFlags.bit2)
            // The range ends one past the flag byte, so the caller can drop the whole frame.
            return ParseResult(ParseState.Success, Range(i, i + 5))
        }

        return ParseResult(ParseState.Incomplete)
    }
}
