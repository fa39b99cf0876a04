/*
 * Provides three fixed four-byte mode sequences that share 0x42 as their third byte and end in
 * 0x31, 0x32 or 0x33 by mode number.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class ReceiptCommands {
    class ReceiptModes{
        companion object{
            /**
             * Its second byte is RS, whereas the mode two and mode three sequences use GS there.
             */
            fun getReceiptModeOneBytes(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                    ControlCode.RS.code,
                    0x42,
                 0x31
                )
            }
            fun getReceiptModeTwoBytes(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    0x42,
                    0x32
                )
            }
            fun getReceiptModeThreeBytes(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    0x42,
                    0x33
                )
            }
        }
    }
}
