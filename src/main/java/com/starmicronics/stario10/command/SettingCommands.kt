/*
 * Supplies setting sequences: version queries, data reset and data bytes, a buffer block, and
 * sense commands whose last byte comes from two flags. Only buildDataBytes and SenseCommands.build
 * take input; every other member returns a constant sequence rebuilt as a new list per call.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode

class SettingCommands {
    class VersionCommands{
        companion object{
            fun getVersionBytes(): List<Byte> {
                return  listOf(
                    ControlCode.ESC.code,
                    0x76
                )
            }

            fun getVersionRequestBytes(): List<Byte> {
                return  listOf(
                    ControlCode.DLE.code,
                    ControlCode.EOT.code,
                    ControlCode.EOT.code
                )
            }
        }
    }
    class DataCommands {
        companion object{
            fun getDataResetBytes(): List<Byte> {
                return  listOf(
                    ControlCode.GS.code,
                    0x61,
                    0x00
                )
            }
            /**
             * Uses the same DLE EOT prefix as getVersionRequestBytes, so passing the EOT code
             * yields identical bytes.
             */
            fun buildDataBytes(n: Byte): List<Byte> {
                return listOf(
                    ControlCode.DLE.code,
                    ControlCode.EOT.code,
                    n
                )
            }

            /**
             * Matches getDataResetBytes except for the last byte; 0xFF needs toByte because it is
             * above Byte's range, and it becomes -1.
             */
            val dataBytes: List<Byte> get() {
                return  listOf(
                    ControlCode.GS.code,
                    0x61,
                    0xFF.toByte()
                )
            }
        }
    }
    class BufferCommands {
        companion object{
            fun getBufferSizeBytes(): List<Byte> {
                // The list holds the count 50 followed by 50 zero bytes, 51 bytes in all.
                val m = 50.toByte()
                val memoryList = mutableListOf(m)
                for (i in 0 until m){
                    memoryList.add(0x00)
                }
                return memoryList
            }
        }
    }
    class SenseCommands{
        companion object{
            fun reset(): List<Byte> {
                return listOf(
                    ControlCode.EOT.code
                )
            }
            /**
             * Maps the flags to 0 to 3, with asb worth 1 and nsb worth 2, so both enabled gives 3
             * and only nsb gives 2.
             */
            fun build(asbIsEnabled: Boolean, nsbIsEnabled: Boolean): List<Byte> {
                val n =
                    if (!asbIsEnabled && !nsbIsEnabled) 0
                    else if (asbIsEnabled && !nsbIsEnabled) 1
                    else if (!asbIsEnabled && nsbIsEnabled) 2
                    else 3
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.RS.code,
                    0x61,
                    n.toByte()
                )
            }

            fun getSenseRequestBytes(): List<Byte> {
                return listOf(
                    ControlCode.ESC.code,
                    ControlCode.ACK.code,
                    ControlCode.SOH.code
                )
            }
        }
    }
}
