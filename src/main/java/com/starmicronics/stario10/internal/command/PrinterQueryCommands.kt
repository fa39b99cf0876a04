/*
 * Builds the fixed printer query ESC RS 0x42 0x41, which shares its first three bytes with
 * StatusCommands.buildStatusRs and differs only in the last byte.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class PrinterQueryCommands {
    internal class PrinterQueryFactory {
        companion object {
            fun buildPrinterQuery(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.RS.value,
                    0x42,
                    0x41,
                )
            }
        }
    }
}
