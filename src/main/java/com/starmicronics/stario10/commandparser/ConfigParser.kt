package com.starmicronics.stario10.commandparser

import com.starmicronics.stario10.command.CommandFactory
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.ObjectDumper

internal class ConfigParser(starConfig: String) : Parser {
    override val bytes: List<Byte> = CommandFactory.Builder.encodeConfig(starConfig)
    var isEnabled = false
        private set
    var value: Int = 0xFF
        private set

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // 8 is the header (4 bytes) plus the length field (4 bytes). With fewer than 8 bytes, e is
        // negative, the range is empty and the result is Incomplete.
        val e = length - 8
        for (b in 0..e) {
            // Skip unrelated data
            // Check if the sequence is 'ESC GS ) #'
            if (data[b] == ControlCode.ESC.value && data[b + 1] == ControlCode.GS.value &&
                data[b + 2] == ')'.code.toByte() &&
                data[b + 3] == '#'.code.toByte()
            ) {
                // The 4 bytes following the header hold the length of the command data
                val commandLength = ObjectDumper.bytesToInt(data.subList(b + 4, b + 8))

                if (commandLength < 0) {
                    return ParseResult(ParseState.Failure)
                }

                // Check if length of read data is under actual length of the command.
                if (length - (b + 4 + 4) < commandLength) {
                    return ParseResult(ParseState.Incomplete)
                }

                val commandData = data.subList(b + 8, b + 8 + commandLength)

                // The payload needs at least 3 bytes and must start with '0'. A value of 0x00 in
                // the second byte means enabled.
                return if (commandLength > 2 && commandData[0] == '0'.code.toByte()) {
                    isEnabled = commandData[1] == 0x00.toByte()
                    // Read unsigned, so a third byte of 0x80 to 0xFF gives 128 to 255.
                    value = commandData[2].toUByte().toInt()
                    ParseResult(ParseState.Success)
                } else {
                    ParseResult(ParseState.Failure)
                }
            }
        }

        return ParseResult(ParseState.Incomplete)
    }
}
