/*
 * Builds a dotted IPv4 subnet mask string from the prefix length of the first IPv4 address on the
 * network interface that owns this address.
 */
package com.starmicronics.stario10.extension

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

internal fun InetAddress.getSubnetMask(): String
    {
        val networkInterface = NetworkInterface.getByInetAddress(this)

        // first throws NoSuchElementException when the interface has no IPv4 address.
        val interfaceAddress = networkInterface.interfaceAddresses.first { it.address is Inet4Address }
        val prefixLength = interfaceAddress.networkPrefixLength
        // For prefix 24 this gives 0xFFFFFFFF00; the byte masks below keep only the low 32 bits,
        // so the result is 255.255.255.0.
        val subnetMask = 0xFFFFFFFFL shl (32 - prefixLength)

        val subnetBytes = byteArrayOf(
            ((subnetMask and 0xFF000000L) shr 24).toByte(),
            ((subnetMask and 0xFF0000L) shr 16).toByte(),
            ((subnetMask and 0xFF00L) shr 8).toByte(),
            ((subnetMask and 0xFFL) shr 0).toByte(),
        )

        return InetAddress.getByAddress(subnetBytes).hostAddress
    }
