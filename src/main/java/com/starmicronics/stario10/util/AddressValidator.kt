package com.starmicronics.stario10.util

internal object AddressValidator {
    private val MAC_ADDRESS_REGEX = Regex("^[0-9A-Fa-f]{2}([:-]?)[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}$")
    /**
     * At least one dot is required, so 1.0 and 10.2.3 match, while 1 and 1. do not.
     */
    private val VERSION_REGEX = Regex("^[0-9]+(\\.[0-9]+)+$")

    /**
     * Accepts six hex pairs separated by ':' or '-' (one separator throughout) or not separated.
     */
    fun isValidMacAddress(macAddress: String): Boolean = MAC_ADDRESS_REGEX.matches(macAddress)

    /**
     * Accepts a dotted-quad IPv4 address or mask, each part 0 to 255.
     */
    fun isValidAddress(address: String): Boolean {
        // split keeps empty parts, so 1..2.3 yields an empty part and fails. The length cap of 3
        // keeps toInt in range, and 010 is accepted.
        val parts = address.split(".")
        return parts.size == 4 && parts.all { part ->
            part.isNotEmpty() && part.length <= 3 && part.all { it in '0'..'9' } && part.toInt() <= 255
        }
    }

    fun isValidVersion(version: String): Boolean = VERSION_REGEX.matches(version)
}
