package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.command.BitmapCommands
import com.starmicronics.stario10.util.AddressValidator
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.TextUtils

/**
 * Parses the response to the bitmap header request and extracts the Bluetooth address, MAC address
 * and USB serial number it carries.
 */
internal class AddressParser : Parser {

    /**
     * The request sent is the bitmap header sequence, and toList copies it.
     */
    override val bytes: List<Byte> = BitmapCommands.BitmapHeader.getBitmapHeaderBytes().toList()

    /**
     * Null until a parse succeeds. Each later success replaces the whole map.
     */
    private var resultMap: Map<AddressType, String?>? = null

    /**
     * Return address.
     * @param type type to obtain.
     * @return address.
     * @exception IllegalStateException Throw exception when it's called without successful parsing.
     */
    fun getAddress(type: AddressType): String? {
        val map = resultMap ?: throw IllegalStateException("Parse is not succeeded.")
        // A type absent from the reply and a type whose value failed validation both give null.
        return if (!map.containsKey(type)) null else map[type]
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Under minimum length (9) of the response: 'ESC GS ) I 0x01 0x00 1' + LF + NULL
        if (length < 9) {
            return ParseResult(ParseState.Incomplete) // Continue receiving
        }
        // found stays null until both the header and an LF NULL terminator are seen from the
        // current b.
        var found: String? = null
        var start = 0
        var end = 0
        var b = 0
        // With at least 9 bytes read, e is never negative, so the loop runs at least once; for
        // example, length 20 gives start positions 0 through 11.
        val e = length - 9 // Last start position at which the whole response still fits
        while (b <= e) {
            // Skip unrelated data
            // Check if the sequence is 'ESC GS ) I 0x01 0x00 1'
            if (data[b] == ControlCode.ESC.value && data[b + 1] == ControlCode.GS.value &&
                data[b + 2] == ')'.code.toByte() &&
                data[b + 3] == 'I'.code.toByte() &&
                data[b + 4] == 0x01.toByte() &&
                data[b + 5] == 0x00.toByte() &&
                data[b + 6] == '1'.code.toByte()
            ) {
                // If LF NULL follows the header at once, end is start - 1 and the decoded string
                // is empty. It still counts as found and gives an empty map.
                start = b + 7
                // Scan for LF + Null which indicates the end of the info
                for (i in start until length) {
                    // Because start is at least b + 7 and is at least 1, i - 1 never goes below 0.
                    // The terminator is the first LF followed by NULL at or after start.
                    if (data[i - 1] == ControlCode.LF.value && data[i] == ControlCode.NULL.value) {
                        // Exclude LF + Null
                        end = i - 2
                        // The string runs from start to the byte just before the LF. For example,
                        // start 7 and NULL at 20 give end 18, so bytes 7 through 18 are decoded.
                        found = String(data.toByteArray().copyOfRange(start, end + 1), Charsets.US_ASCII)
                        // break leaves only the inner scan. The found check below ends the outer
                        // loop.
                        break
                    }
                }
            }

            // Stop searching once the info string has been found.
            if (found != null) {
                // Split the result
                val map = LinkedHashMap<AddressType, String?>()
                // A segment whose prefix is not listed is ignored. If a prefix appears twice, the
                // later value replaces the earlier one.
                for (str in found.split(',')) {
                    // No prefix is the start of another, so the order of the tests does not change
                    // which type a segment gets.
                    for ((prefix, type) in addressPrefixes) {
                        if (str.startsWith(prefix)) {
                            map[type] = convert(type, str.substring(prefix.length))
                            break
                        }
                    }
                }
                // resultMap is set only on success, so getAddress throws until a full response has
                // been parsed.
                resultMap = map
                // The range end is exclusive and covers the whole reply, from the header through
                // the LF and NULL.
                return ParseResult(ParseState.Success, Range(b, end + 3)) // Success parsing
            } else {
                // When the header matches but no LF+NULL has arrived yet, scanning moves on one
                // byte and may finally return Incomplete so that more data can be read.
                b++
            }
        }
        // Reached when no start position held both the header and its terminator.
        return ParseResult(ParseState.Incomplete) // Continue receiving
    }

    companion object {
        private val addressPrefixes = mapOf(
            "BtAdS=" to AddressType.BluetoothAddress,
            "LaNmA=" to AddressType.MacAddress,
            "UsSrN=" to AddressType.UsbSerialNumber
        )

        private fun convert(type: AddressType, value: String): String? {
            return when (type) {
                // If a Bluetooth or MAC value does not validate, it is stored as null instead of
                // being dropped, so getAddress returns null for it.
                AddressType.BluetoothAddress, AddressType.MacAddress -> normalize(value)
                else -> value
            }
        }

        /**
         * Convert the address value to MAC address format.
         *
         * @param value MAC address.
         * @return normalized MAC address, or null if the value is not valid.
         */
        private fun normalize(value: String): String? {
            // Values that fail validation never reach normalizeMacAddress.
            return if (AddressValidator.isValidMacAddress(value)) {
                TextUtils.normalizeMacAddress(value)
            } else {
                null
            }
        }
    }
}
