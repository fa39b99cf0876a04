/*
 * Builds a fixed seven-byte command that shares its ESC GS 0x29 0x49 opening with
 * PrintSettingCommands but ends in 0x01 0x00 0x31 instead of 0x03 0x00 0x33 0x00 0x00.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class PrintSettingOneCommands {
    internal class PrintSettingOneFactory {
        companion object {
            fun buildPrintSettingOne(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x29,
                    0x49,
                    0x01,
                    0x00,
                    0x31
                )
            }
        }
    }
}
