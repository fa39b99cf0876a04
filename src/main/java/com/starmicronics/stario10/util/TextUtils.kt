/*
 * Helpers that unify line endings and reduce accepted MAC addresses to bare uppercase hex.
 */
package com.starmicronics.stario10.util

internal class TextUtils {
    companion object {
        fun replaceLineBreaks(input: String, newValue: String): String {
            var result = input
            // "\r\n" is replaced first so a CRLF pair becomes one newValue; "a\r\nb" with " "
            // gives "a b", not two spaces.
            val targets = arrayOf("\r\n", "\n", "\r")

            for (target in targets) {
                result = result.replace(target, newValue)
            }

            return result
        }

        fun normalizeMacAddress(macAddress: String?): String {
            if (macAddress == null) {
                return ""
            }

            // Null gives an empty string, and text that AddressValidator rejects is returned
            // unchanged.
            if (AddressValidator.isValidMacAddress(macAddress)) {
                return macAddress.replace(":", "").replace("-", "").uppercase()
            }

            return macAddress
        }
    }
}
