/*
 * Returns a fixed four-byte sequence, ESC followed by three constant bytes, as a new list each
 * time initialize is called.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class MarkerCommands {
    class MarkerCommand{
        companion object{
            fun initialize(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                    0x2A,
                    0x72,
                    0x42
                )
            }
        }
    }
}
