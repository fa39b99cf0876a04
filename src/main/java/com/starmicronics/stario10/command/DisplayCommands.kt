/*
 * Supplies two fixed byte sequences, each built as a new list per call: a two-byte ESC GS reset
 * sequence and a five-byte pattern sequence ending in LF and NULL.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class DisplayCommands {
    class ResetCommands{
        companion object{
            fun getResetBytes(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code
                )
            }
        }
    }

    class PatternCommands{
        companion object{
            fun getPatternBytes(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                   0x23,
                    0x2A,
                    ControlCode.LF.code,
                    ControlCode.NULL.code,
                )
            }
        }
    }
}
