/*
 * Returns a fixed four-byte ESC RS sequence from getSelectBytes, built as a new list on every
 * call.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class ModeCommand {
    class ModeSelect{
        companion object{
            fun getSelectBytes(): List<Byte> {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.RS.code,
                    0x42,
                    0x41
                )
            }
        }
    }
}
