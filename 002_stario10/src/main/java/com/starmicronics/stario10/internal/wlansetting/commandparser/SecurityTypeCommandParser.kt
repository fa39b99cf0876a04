/*
 * Builds the write-security-type command from a WLanSecurityType and parses the reply like the
 * other write parsers. A CR LF OK CR LF tail gives Success, a CR LF ERROR CR LF tail gives
 * Failure, and anything else gives Incomplete.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.wlansetting.command.WLanSettingCommand
import com.starmicronics.stario10.wlansetting.WLanSecurityType

/**
 * @suppress
 */
internal class SecurityTypeCommandParser(securityType: WLanSecurityType): CommandParser {
    override var commandBytes: List<Byte> = WLanSettingCommand.Factory.instance.writeSecurityTypeCommand(securityType)
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Fewer than six bytes cannot hold the six-byte OK terminator, so the parser reports
        // Incomplete until more data arrives.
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
        // This result covers replies with neither terminator yet, such as one cut off partway
        // through the final line.
        return ParseResult(ParseStatus.Incomplete)
    }
}
