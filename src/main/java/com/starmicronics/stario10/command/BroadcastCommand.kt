/*
 * Assembles a broadcast query from a padded tag field, a padded request header and four fixed
 * trailing bytes, after checking the version.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.AddressValidator
import com.starmicronics.stario10.util.ControlCode

class BroadcastCommand {
    companion object{
        const val broadcastTag = "STR_BCAST"
        const val requestTag = "RQ"
        const val responseTag = "RS"

        fun buildBroadcastQuery(version: String): List<Byte> {
            if (!AddressValidator.isValidVersion(version)) {
                throw IllegalArgumentException()
            }
            val data = ArrayList<Byte>()
            data.addAll(broadcastTag.toByteArray().toList())
            // pad the tag field with NULL bytes
            for (i in 10..16) {
                data.add(ControlCode.NULL.code)
            }
            val header = "$requestTag$version"
            data.addAll(header.toByteArray().toList())
            // pad the request header field with NULL bytes
            for (i in header.length+1..8) {
                data.add(ControlCode.NULL.code)
            }
            data.addAll(byteArrayOf(0x00,0x1C, 0x64, 0x31).toList())
            return data
        }
    }
}
