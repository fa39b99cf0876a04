package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class ConfigCommands {
    class ThresholdCommands {
        companion object {
            /**
             * These bytes are identical to getSetupOffBytes, so changing one sequence does not
             * change the other.
             */
            fun getThresholdLowBytes(): List<Byte> {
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
             * These bytes are identical to getSetupOnBytes, and only the fourth byte differs from
             * the low variant.
             */
            fun getThresholdHighBytes(): List<Byte> {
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
            * Shares its bytes with getThresholdLowBytes; keep the two in step if the shared
            * sequence is meant to stay the same.
            */
           fun getSetupOffBytes(): List<Byte> {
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
            * Shares its bytes with getThresholdHighBytes, differing from the off variant only in
            * the fourth byte.
            */
           fun getSetupOnBytes(): List<Byte> {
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
            fun getFlagOffBytes(): List<Byte> {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.FS.code,
                    ControlCode.NAK.code,
                    0x06,
                    0x00,
                    0x00
                )
            }
            fun getFlagOnBytes(): List<Byte> {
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
