/*
 * Builds fixed six-byte commands for timer and alarm states; the builders in each nested class
 * differ only in the fourth byte, and no state is shared between calls.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class TimerCommands {
    internal class TimerSetCommands {
        companion object {
            /**
             * Uses the ESC GS ETX prefix of ConfigModeCommands with 0x03, producing exactly the
             * same bytes as TimerOnCommands.buildTimerOnOff.
             */
            fun buildTimerSetOff(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x03,
                    0x00,
                    0x00,
                )
            }

            /**
             * The fourth byte is 0x04, which makes this byte-for-byte identical to
             * TimerOnCommands.buildTimerOnEnable.
             */
            fun buildTimerSetOn(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x04,
                    0x00,
                    0x00,
                )
            }
        }
    }

    internal class TimerOnCommands {
        companion object {
            /**
             * Produces the same six bytes as buildTimerSetOff.
             */
            fun buildTimerOnOff(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x03,
                    0x00,
                    0x00,
                )
            }

            /**
             * Matches buildTimerSetOn; changing one builder of either identical pair without the
             * other makes the two diverge.
             */
            fun buildTimerOnEnable(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    ControlCode.ETX.value,
                    0x04,
                    0x00,
                    0x00,
                )
            }
        }
    }

    internal class TimerAlarmCommands {
        companion object {
            /**
             * Opens with ESC FS NAK rather than ESC GS ETX, and uses 0x05 where buildAlarmOn uses
             * 0x06, both followed by two zero bytes.
             */
            fun buildAlarmOff(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.FS.value,
                    ControlCode.NAK.value,
                    0x05,
                    0x00,
                    0x00,
                )
            }

            fun buildAlarmOn(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.FS.value,
                    ControlCode.NAK.value,
                    0x06,
                    0x00,
                    0x00,
                )
            }
        }
    }
}
