/*
 * Builds fixed byte sequences for querying and acknowledging configuration and for selecting one
 * of three modes; each call returns a new list, and no state is shared between calls.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class ConfigCommands {
    internal class ConfigQueryCommands {
        companion object {
            fun buildConfigAck(): List<Byte> {
                return listOf(ControlCode.ETB.value)
            }

            fun buildConfigRequest(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.RS.value,
                    0x45,
                    0x00,
                )
            }
        }
    }

    internal class ConfigModeCommands {
        companion object {
            /**
             * The three mode builders share the ESC GS ETX prefix and the two trailing zero bytes,
             * and differ only in the fourth byte: 0x02 here, 0x01 in buildModeOne and 0x00 in
             * buildModeZero. TimerCommands uses the same prefix with 0x03 and 0x04.
             */
            fun buildModeTwo(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x02,
                    0x00,
                    0x00,
                )
            }

            fun buildModeOne(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x01,
                    0x00,
                    0x00,
                )
            }

            fun buildModeZero(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x00,
                    0x00,
                    0x00,
                )
            }
        }
    }
}
