/*
 * Builds three fixed four-byte status commands whose third byte is 0x42 and whose last byte is
 * 0x31, 0x32 or 0x33; the first follows ESC with RS, and the other two follow it with GS.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

class StatusCommands {

    internal class StatusFactory {
        companion object {
            /**
             * Uses the same ESC RS 0x42 prefix as PrinterQueryFactory.buildPrinterQuery, which
             * ends in 0x41 instead.
             */
            fun buildStatusRs(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.RS.value,
                    0x42,
                    0x31
                )
            }

            fun buildStatusGs2(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x42,
                    0x32
                )
            }

            fun buildStatusGs3(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x42,
                    0x33
                )
            }
        }
    }
}
