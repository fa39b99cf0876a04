/*
 * Reads the text reply for a settings area: a header naming the area, a four-byte payload length,
 * then a payload whose first byte must be 0x31. The text property keeps its last value when a
 * parse does not succeed.
 */
package com.starmicronics.stario10.commandparser

import com.starmicronics.stario10.command.CommandFactory
import com.starmicronics.stario10.command.SettingsMode
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.ObjectDumper

class PasswordParser(
    val area: SettingsMode,
    val password: String?,
) : Parser {
    override val bytes = CommandFactory.Builder.encodeArea(
        area = area,
        password = password
    )

    var text: String = ""
    private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        for (i in 0..(length - 8)) {
            if (!(
                        data[i] == ControlCode.ESC.code &&
                                data[i + 1] == ControlCode.GS.code &&
                                data[i + 2] == 0x29.toByte() &&
                                data[i + 3] == area.code)
            ) continue

            val payloadLength = ObjectDumper.bytesToInt(data.subList(i + 4, i + 8))
            if (payloadLength < 1) return ParseResult(ParseState.Failure)

            // Computed as Long so that a large length cannot overflow Int. An end past the buffer
            // means more bytes are still due.
            val payloadEndLong = i.toLong() + 8 + payloadLength.toLong()
            if (length < payloadEndLong) return ParseResult(ParseState.Incomplete)
            val payloadEnd = payloadEndLong.toInt()

            if (data[i + 8] != 0x31.toByte()) return ParseResult(ParseState.Failure)

            val payload = data.subList(i + 9, payloadEnd).toByteArray()
            // The marker byte is dropped and the rest is decoded as UTF-8.
            text = String(payload)

            // No range is returned with this result.
            return ParseResult(ParseState.Success)
        }

        return ParseResult(ParseState.Incomplete)
    }

}
