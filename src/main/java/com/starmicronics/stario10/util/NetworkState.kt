/*
 * Inspects the host's network interfaces to list private-range addresses and to choose the local
 * address that shares a subnet with a given destination. Subnet matching masks both addresses with
 * each interface address's own prefix length and compares the results byte by byte. Socket errors
 * yield an empty list or an empty string instead of an exception.
 */
package com.starmicronics.stario10.util

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException

internal class NetworkState {

    companion object {
        /**
         * A SocketException part-way through returns whatever addresses were collected before it.
         */
        fun localAddresses(): List<InetAddress> {
            val addresses = arrayListOf<InetAddress>()
            try {
                for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                    for (address in networkInterface.interfaceAddresses) {
                        if (address.address.isSiteLocalAddress()) {
                            addresses.add(address.address)
                        }
                    }
                }
            } catch (e: SocketException) {
            }
            return addresses
        }

        fun isAvailable(): Boolean {
            return localAddresses().any()
        }

        fun getLocalAddressFor(destIpAddress: String): String {
            try {
                for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
                    for (interfaceAddress in networkInterface.interfaceAddresses) {
                        val prefixLength = interfaceAddress.networkPrefixLength
                        val sourceNetworkPrefix = applyPrefixMask(interfaceAddress.address.address, prefixLength)
                        // The destination is resolved again for each interface address; a name
                        // that cannot be resolved ends the search with an empty result.
                        val destNetworkPrefix = applyPrefixMask(InetAddress.getByName(destIpAddress).address, prefixLength)
                        if (sourceNetworkPrefix.contentEquals(destNetworkPrefix)) {
                            return interfaceAddress.address.hostAddress ?: ""
                        }
                    }
                }
                return ""
            } catch (e: Exception) {
                when (e) {
                    is SocketException -> {
                        return ""
                    }
                    is UnknownHostException -> {
                        return ""
                    }
                    else -> throw e
                }
            }
        }

        private fun applyPrefixMask(addressBytes: ByteArray, maskLength: Short): ByteArray {
            val maskedAddress = ByteArray(addressBytes.size)
            // One mask byte per address byte, so an IPv6 address is masked in full. Example:
            // maskLength 24 on an IPv4 address gives the mask bytes FF FF FF 00.
            val maskBytes = ByteArray(addressBytes.size) { i -> (0xFF shl 8 - (maskLength - 8 * i).coerceIn(0, 8)).toByte() }
            try {
                for (i in 0 until addressBytes.size) {
                    maskedAddress[i] = ((addressBytes[i].toInt() and maskBytes[i].toInt()).toByte())
                }
            } catch (e: IndexOutOfBoundsException) {
            }
            return maskedAddress
        }
    }
}
