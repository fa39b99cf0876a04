/*
 * Checks AddressValidator on MAC, IPv4 and version strings, plus TextUtils.normalizeMacAddress,
 * comparing each list of results in order.
 */
package com.starmicronics.stario10.util

import org.junit.Assert.assertEquals
import org.junit.Test

class AddressValidatorTest {
    @Test
    fun macAddressForms() {
        // Colons, dashes or no separators pass in any letter case. Mixed separators, five groups
        // and a non-hex digit fail. Normalizing strips separators and uppercases.
        val results = listOf("00:11:62:AA:bb:CC", "00-11-62-AA-BB-CC", "001162AABBCC", "00:11-62:AA:BB:CC", "00:11:62:AA:BB", "00:11:62:AA:BB:CG")
            .map { AddressValidator.isValidMacAddress(it) }
        assertEquals(listOf(true, true, true, false, false, false), results)
        assertEquals("001162AABBCC", TextUtils.normalizeMacAddress("00:11:62:aa:bb:cc"))
    }

    @Test
    fun ipv4AddressesAndMasks() {
        // Four dot-separated parts, each 0 to 255, pass; a mask passes too. An empty string fails.
        val results = listOf("10.231.7.2", "255.255.255.0", "256.1.1.1", "10.0.0", "10.0.0.1.2", "a.b.c.d", "")
            .map { AddressValidator.isValidAddress(it) }
        assertEquals(listOf(true, true, false, false, false, false, false), results)
    }

    @Test
    fun versions() {
        // Only three dot-separated numbers pass. A lone number, a trailing dot or a letter prefix
        // fail.
        val results = listOf("1.0.0", "4.0.0", "4", "4.0.", "v4.0.0").map { AddressValidator.isValidVersion(it) }
        assertEquals(listOf(true, true, false, false, false), results)
    }
}
