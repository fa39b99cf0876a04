/*
 * Builds fixed control sequences for status signalling, padding, DLE requests and version queries,
 * grouped by nested class; only buildControlSignal and buildDleEot take arguments, and each of
 * them varies just one byte.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class ControlCommands {
    internal class ControlStatusCommands {
        companion object {
            fun buildControlAckSoh(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.ACK.value,
                    ControlCode.SOH.value
                )
            }

            /**
             * Selects the last byte with asbIsEnabled as bit 0 and nsbIsEnabled as bit 1: neither
             * flag gives 0x00, asbIsEnabled alone gives 0x01, nsbIsEnabled alone gives 0x02, and
             * both give 0x03.
             */
            fun buildControlSignal(asbIsEnabled: Boolean, nsbIsEnabled: Boolean): List<Byte> {
                val command = when {
                    !asbIsEnabled && !nsbIsEnabled -> 0x00
                    asbIsEnabled && !nsbIsEnabled -> 0x01
                    // This branch is reached only when nsbIsEnabled is true, because the first
                    // branch already handles the case where both flags are false.
                    !asbIsEnabled -> 0x02
                    else -> 0x03
                }.toByte()

                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.RS.value,
                    0x61,
                    command
                )
            }

            fun buildControlEot(): List<Byte> {
                return listOf(ControlCode.EOT.value)
            }
        }
    }

    internal class ControlPaddingCommands {
        companion object {
            /**
             * Returns 51 bytes: 0x32 followed by 50 zero bytes.
             */
            fun buildPadding(): List<Byte> {
                return mutableListOf<Byte>().apply {
                    add(0x32.toByte())
                    repeat(50) {
                        add(0x00.toByte())
                    }
                }
            }
        }
    }

    internal class ControlDleCommands {
        /**
         * The entry's value, 0x01 to 0x04, becomes the third byte of buildDleEot.
         */
        internal enum class DleCount(val value: Byte) {
            N1(0x01),
            N2(0x02),
            N3(0x03),
            N4(0x04),
        }

        companion object {
            fun buildDleEot(n: DleCount): List<Byte> {
                return listOf(
                    ControlCode.DLE.value,
                    ControlCode.EOT.value,
                    n.value,
                )
            }

            /**
             * buildGsReset and buildGsClear differ only in the last byte, 0xFF versus 0x00; 0xFF
             * needs toByte() because it lies outside the signed Byte range, and it becomes -1.
             */
            fun buildGsReset(): List<Byte> {
                return listOf(
                    ControlCode.GS.value,
                    0x61,
                    0xFF.toByte(),
                )
            }

            fun buildGsClear(): List<Byte> {
                return listOf(
                    ControlCode.GS.value,
                    0x61,
                    0x00.toByte(),
                )
            }
        }
    }

    internal class ControlVersionCommands {
        companion object {
            fun buildDleEotPair(): List<Byte> {
                return listOf(
                    ControlCode.DLE.value,
                    ControlCode.EOT.value,
                    ControlCode.EOT.value,
                )
            }

            fun buildEscV(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    0x76,
                )
            }
        }
    }
}
