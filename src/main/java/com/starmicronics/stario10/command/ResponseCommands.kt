/*
 * Supplies two status sequences, a four-byte ETB counter clear and a lone ETB byte, plus three
 * control sequences.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class ResponseCommands {
    class StatusCommands{
        companion object{
            fun clearEtbCounter(): List<Byte> {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.RS.code,
                    0x45,
                    0x00
                )
            }

            fun sendEtb(): List<Byte> {
                return listOf(ControlCode.ETB.code)
            }
        }
    }
    /**
     * Each getter builds a new list on every access. The three share the ESC GS ETX prefix and two
     * trailing zeros and differ only in the fourth byte: 0x02, 0x01 or 0x00. ConfigCommands uses
     * the same layout with 0x03 and 0x04.
     */
    class ControlCommands{
        companion object{
            val controlStartBytes: List<Byte> get() {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    ControlCode.ETX.code,
                    0x02,
                    0x00,
                    0x00
                )
            }
            val controlStopBytes: List<Byte> get() {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    ControlCode.ETX.code,
                    0x01,
                    0x00,
                    0x00
                )
            }
            val controlOnBytes: List<Byte> get() {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    ControlCode.ETX.code,
                    0x00,
                    0x00,
                    0x00
                )
            }
        }
    }
}
