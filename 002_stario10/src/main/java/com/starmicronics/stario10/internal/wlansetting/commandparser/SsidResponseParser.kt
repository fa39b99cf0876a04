/*
 * Sends the read-SSID command and extracts the SSID from the reply. parse waits until the last
 * four bytes are O, K, CR and LF. It then splits the reply into key = value lines and stores the
 * ssid value, which callers read through ssid.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.util.ControlCode
import com.starmicronics.stario10.internal.wlansetting.command.WLanSettingCommand

/**
 * @suppress
 */
internal class SsidResponseParser: CommandParser {
    override var commandBytes: List<Byte> = WLanSettingCommand.Factory.instance.readSsidCommand()
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 6) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // Only these four bytes before length are checked, so an ERROR reply never matches and
        // stays Incomplete.
        if (data[length - 4] != 'O'.code.toByte() || data[length - 3] != 'K'.code.toByte() || data[length - 2] != ControlCode.CR.value() || data[length - 1] != ControlCode.LF.value()) {
            return ParseResult(ParseStatus.Incomplete)
        }

        var response = String(data.toByteArray())
        val settings = response.split("\r\n").filter { it.isNotEmpty() }
        val settingItems = mutableMapOf<String, String>()
        settings.forEach { setting ->
            val property = setting.split(" = ")
            if (property.size == 2) {
                settingItems[property[0]] = property[1]
            }
        }

        // If several lines carry the ssid key, the last one wins, and if none does, ssid becomes
        // empty.
        ssid = settingItems[SSID_KEY].orEmpty()

        return ParseResult(ParseStatus.Success)
    }

    var ssid: String = ""
        private set

    companion object {
        private const val SSID_KEY = "ssid"
    }
}
