package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class ConfigCommands {
    class ThresholdCommands {
        companion object {
            /**
             * These bytes are identical to disable(), so changing one sequence does not
             * change the other.
             */
            val stopBytes: List<Byte> get() {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    ControlCode.ETX.code,
                    0x04,
                    0x00,
                    0x00
                )
            }

            /**
             * These bytes are identical to enable(), and only the fourth byte differs from
             * the low variant.
             */
            val startBytes: List<Byte> get() {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    ControlCode.ETX.code,
                    0x03,
                    0x00,
                    0x00
                )
            }
        }
    }
   class PrintSettings{
       companion object{
           /**
            * Shares its bytes with stopBytes; keep the two in step if the shared
            * sequence is meant to stay the same.
            */
           fun disable(): List<Byte> {
               return listOf(
                   ControlCode.ESC.code,
                   ControlCode.GS.code,
                   ControlCode.ETX.code,
                   0x04,
                   0x00,
                   0x00
               )
           }

           /**
            * Shares its bytes with startBytes, differing from the off variant only in
            * the fourth byte.
            */
           fun enable(): List<Byte> {
               return listOf(
                   ControlCode.ESC.code,
                   ControlCode.GS.code,
                   ControlCode.ETX.code,
                   0x03,
                   0x00,
                   0x00
               )
           }
       }
   }
    class FlagCommands{
        companion object{
            /**
             * The off and on variants differ only in the fourth byte, 0x06 versus 0x05.
             */
            val flagOffBytes: List<Byte> get() {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.FS.code,
                    ControlCode.NAK.code,
                    0x06,
                    0x00,
                    0x00
                )
            }
            val flagOnBytes: List<Byte> get() {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.FS.code,
                    ControlCode.NAK.code,
                    0x05,
                    0x00,
                    0x00
                )
            }
        }
    }

}
