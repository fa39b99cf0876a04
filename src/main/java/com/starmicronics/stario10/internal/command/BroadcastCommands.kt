/*
 * Builds the discovery broadcast packet, which carries the requested protocol version in a
 * fixed-width field.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class BroadcastCommands {
    enum class ProtocolVersion(val value: String) {
        V1_0_0("1.0.0"),
        V4_0_0("4.0.0"),
    }

    companion object {
        private const val REQUEST_TAG = "RQ"

        const val BROADCAST_TAG = "STR_BCAST"
        const val RESPONSE_TAG = "RS"

        /**
         * For either version the packet is 28 bytes: the 9-byte tag plus 7 NULL bytes make 16,
         * "RQ1.0.0" is 7 bytes plus 1 NULL to make 8, and then come 4 fixed bytes.
         */
        fun buildBroadcast(version: ProtocolVersion): List<Byte> {
            return mutableListOf<Byte>().apply {
                // Header
                addAll(BROADCAST_TAG.toByteArray().toList())

                // Padding
                repeat(7) {
                    add(ControlCode.NULL.value)
                }

                // Version, padded to 8 bytes
                (REQUEST_TAG + version.value).also {
                    addAll(it.toByteArray().toList())

                    // The count uses characters, which equal bytes for these ASCII versions; a
                    // negative count would add nothing.
                    repeat(8 - it.length) {
                        add(ControlCode.NULL.value)
                    }
                }

                addAll(listOf(0x00, 0x1C, 0x64, 0x31).map { it.toByte() })
            }
        }
    }
}
