/*
 * Finds the first block that starts with a four-byte header and a two-byte length, and keeps its
 * payload for payload, which throws until a parse succeeds. If the payload has not fully arrived,
 * the result is Incomplete and no later header is tried.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.command.ReceiptCommands
import com.starmicronics.stario10.util.ControlCode
import java.math.BigInteger

class BinaryBlockParser : Parser {
    override val bytes = ReceiptCommands.ReceiptModes.getReceiptModeTwoBytes().toList()

    private var _payload: List<Byte>? = null

    val payload: List<Byte>
        get() = _payload ?: throw IllegalStateException("Parse is not succeeded.")

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 6) return ParseResult(ParseState.Incomplete)

        // Stopping at length - 6 keeps the header and both length bytes inside the buffer.
        for (i in 0..(length - 6)) {
            if (!(data[i] == ControlCode.ESC.code &&
                        data[i + 1] == ControlCode.GS.code &&
                        data[i + 2] == 0x42.toByte() &&
                        data[i + 3] == 0x32.toByte())
            ) continue

            // The length is low byte first: 0x10 0x00 is reversed to 0x00 0x10 and read unsigned
            // as 16, so the block ends at i + 22.
            val payloadLength = BigInteger(
                1,
                data.toByteArray().copyOfRange(i + 4, i + 6).reversedArray()
            ).toInt()

            if (length < i + 6 + payloadLength) return ParseResult(ParseState.Incomplete)

            _payload = data.subList(i + 6, i + 6 + payloadLength).toList()

            return ParseResult(ParseState.Success, Range(i, i + 6 + payloadLength))
        }

        return ParseResult(ParseState.Incomplete)
    }
}
