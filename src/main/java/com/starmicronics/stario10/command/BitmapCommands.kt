/*
 * Produces a fixed seven-byte command header, led by the ESC and GS control codes, which
 * getBitmapHeaderBytes rebuilds as a new list on every call.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class BitmapCommands {
    class BitmapHeader{
        companion object{
            fun getBitmapHeaderBytes(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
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
