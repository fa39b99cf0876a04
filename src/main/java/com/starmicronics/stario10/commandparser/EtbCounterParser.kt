/*
 * Scans for the first eight-byte ETB counter frame and stores its counter byte for etbCounter,
 * which throws until a frame is found. No match, including a buffer under eight bytes, gives
 * Incomplete and never Failure.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.command.ResponseCommands
import com.starmicronics.stario10.extension.toUnsignedInt
import com.starmicronics.stario10.util.ControlCode

class EtbCounterParser : Parser {
    private val _etbPattern = ResponseCommands.ControlCommands.controlOnBytes.toList()

    override val bytes
        get() = _etbPattern

    private var _etbCounter: Int? = null

    val etbCounter: Int
        get() = _etbCounter ?: throw IllegalStateException("Parse is not succeeded.")

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 8) return ParseResult(ParseState.Incomplete)

        for (i in 0..(length - 8)) {
            // The fourth byte may be 0x00 or 0x01. The seventh byte is the counter and is not
            // checked.
            if (!(data[i] == ControlCode.ESC.code &&
                        data[i + 1] == ControlCode.GS.code &&
                        data[i + 2] == ControlCode.ETX.code &&
                        (data[i + 3] == 0x00.toByte() || data[i + 3] == 0x01.toByte()) &&
                        data[i + 4] == 0x00.toByte() &&
                        data[i + 5] == 0x00.toByte() &&
                        data[i + 7] == ControlCode.NULL.code)
            ) continue

            // The byte is read unsigned, so 0xFF gives 255 rather than -1.
            _etbCounter = data[i + 6].toUnsignedInt()

            return ParseResult(ParseState.Success, Range(i, i + 8))
        }

        return ParseResult(ParseState.Incomplete)
    }
}
