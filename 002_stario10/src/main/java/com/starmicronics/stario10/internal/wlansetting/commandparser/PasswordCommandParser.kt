/*
 * Builds the password-write command from the given string and classifies the reply. The result is
 * Success on a CR LF OK CR LF tail, Failure on a CR LF ERROR CR LF tail, and Incomplete otherwise.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.wlansetting.command.WLanSettingCommand

/**
 * @suppress
 */
internal class PasswordCommandParser(password: String): CommandParser {
    override var commandBytes: List<Byte> = WLanSettingCommand.Factory.instance.writePasswordCommand(password)
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 6) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // <CR><LF>OK<CR><LF>
        val dataString = String(data.toByteArray())
        when {
            dataString.endsWith("\r\nOK\r\n") -> {
                return ParseResult(ParseStatus.Success)
            }
            dataString.endsWith("\r\nERROR\r\n") -> {
                return ParseResult(ParseStatus.Failure)
            }
            else -> {
                // NOP.
            }
        }
        return ParseResult(ParseStatus.Incomplete)
    }
}
