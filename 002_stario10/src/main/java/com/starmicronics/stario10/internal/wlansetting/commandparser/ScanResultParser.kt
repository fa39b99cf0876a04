/*
 * Holds the scan command and turns the device's scan reply into FoundAPInfo entries. parse waits
 * until the decoded reply ends in CR LF OK CR LF or the scan-timeout error line. It then splits
 * the reply into key = value lines and appends one entry to scanResults for every five collected
 * keys.
 */
package com.starmicronics.stario10.internal.wlansetting.commandparser

import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseResult
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.wlansetting.command.WLanSettingCommand
import com.starmicronics.stario10.wlansetting.FoundAPInfo

/**
 * @suppress
 */
internal class ScanResultParser: CommandParser {
    override var commandBytes: List<Byte> = WLanSettingCommand.Factory.instance.scanCommand()
    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length < 6) {
            return ParseResult(ParseStatus.Incomplete)
        }

        // ScanResult mark <CR><LF>OK<CR><LF>
        val dataString = String(data.toByteArray())
        // Both endings count as finished, so a timeout reply still reaches Success and keeps
        // whatever entries were read before it.
        when {
            dataString.endsWith("\r\nOK\r\n") ||
            dataString.endsWith("\r\nERROR (SCAN TIMEOUT)\r\n") -> {
                // NOP
            }
            else -> {
                return ParseResult(ParseStatus.Incomplete)
            }
        }

        var response = String(data.toByteArray())
        // Empty pieces left by back-to-back CR LF pairs are dropped, and lines that do not split
        // into exactly two parts on " = " are skipped.
        val settings = response.split("\r\n").filter { it.isNotEmpty() }
        val settingItems = mutableMapOf<String, String>()
        settings.forEach { setting ->
            val property = setting.split(" = ")
            if (property.size == 2) {
                settingItems[property[0]] = property[1]
            }
            // The map counts distinct keys, so a repeated key overwrites a value instead of
            // advancing the count. For example, ssid, bssid, channel = 6, indicator = -40 and
            // security build one entry with channel 6 and indicator -40, and then the map is
            // cleared for the next entry.
            if (settingItems.size == 5) {
                // A missing channel becomes 0 and a missing indicator becomes -127, while a
                // non-numeric value makes toInt throw.
                scanResults.add(FoundAPInfo(
                    settingItems[SSID_KEY].orEmpty(),
                    settingItems[BSSID_KEY].orEmpty(),
                    (settingItems[CHANNEL_KEY] ?: "0").toInt(),
                    (settingItems[INDICATOR_KEY] ?: "-127").toInt(),
                    settingItems[SECURITY_KEY].orEmpty()
                ))
                settingItems.clear()
            }
        }

        return ParseResult(ParseStatus.Success)
    }

    /**
     * Entries accumulate across parse calls, and nothing in this class empties the list.
     */
    val scanResults = mutableListOf<com.starmicronics.stario10.wlansetting.FoundAPInfo>()
    companion object {
        private const val SSID_KEY = "ssid"
        private const val BSSID_KEY = "bssid"
        private const val CHANNEL_KEY = "channel"
        private const val INDICATOR_KEY = "indicator"
        private const val SECURITY_KEY = "security"
    }
}
