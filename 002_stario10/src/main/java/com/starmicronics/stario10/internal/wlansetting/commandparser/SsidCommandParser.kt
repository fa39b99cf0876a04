/*
 * Builds the SSID-write command from the given name and reports the reply's outcome from its last
 * bytes. The OK line gives Success and the ERROR line gives Failure.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.wlansetting.command.WLanSettingCommand

/**
 * @suppress
 */
internal class SsidCommandParser(ssid: String): CommandParser {
    override var commandBytes: List<Byte> = WLanSettingCommand.Factory.instance.writeSsidCommand(ssid)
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
        // Incomplete here means neither terminator has arrived yet, for example a reply that stops
        // after CR LF OK without its final CR LF.
        return ParseResult(ParseStatus.Incomplete)
    }
}
