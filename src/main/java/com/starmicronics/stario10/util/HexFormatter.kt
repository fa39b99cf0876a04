package com.starmicronics.stario10.util

internal class HexFormatter {

    companion object {

        /**
         * Converts a byte array to an uppercase hexadecimal string.
         */
        fun toHex(bytes: ByteArray): String {
            val buffer = StringBuilder()

            for (code in bytes) {
                // Byte is signed, but %02X prints its two's-complement value, so -1 becomes "FF"
                // and every byte gives exactly two digits.
                buffer.append("%02X".format(code))
            }

            return buffer.toString()
        }
    }
}
