/*
 * Builds the status query ESC GS 0x5D 0x46 0x32, whose first four bytes match the header of
 * FileTransferFactory.encode, with 0x32 in the place where encode puts its function byte.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

class QueryCommands {

    internal class QueryFactory {
        companion object {
            fun buildStatusQuery(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x5D,
                    0x46,
                    0x32,
                )
            }
        }
    }
}
