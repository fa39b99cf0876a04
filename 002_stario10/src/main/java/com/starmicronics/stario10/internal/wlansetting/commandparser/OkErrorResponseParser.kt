/*
 * Pairs the factory's OK-response command bytes with a parser that judges the device's reply only
 * by its tail. A reply ending in CR LF OK CR LF gives Success, one ending in CR LF ERROR CR LF
 * gives Failure, and anything else gives Incomplete.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.wlansetting.command.WLanSettingCommand

/**
 * @suppress
 */
internal class OkErrorResponseParser: CommandParser {
    override var commandBytes: List<Byte> = WLanSettingCommand.Factory.instance.okResponseCommand()
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Six bytes is the size of the shortest terminator, CR LF OK CR LF, so shorter input
        // cannot match yet.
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
