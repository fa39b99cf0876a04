/*
 * Builds one fixed nine-byte print setting command that opens with ESC GS 0x29 0x49, the same four
 * bytes that start the seven-byte command in PrintSettingOneCommands; no argument changes any
 * byte.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class PrintSettingCommands {
    internal class PrintSettingFactory {
        companion object {
            fun buildPrintSetting(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x29,
                    0x49,
                    0x03,
                    0x00,
                    0x33,
                    0x00,
                    0x00
                )
            }
        }
    }
}
