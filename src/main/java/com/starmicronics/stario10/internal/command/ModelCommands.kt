/*
 * Builds the four-byte model query, ESC followed by 0x2A 0x72 0x42; each call returns a new
 * read-only list.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class ModelCommands {
    internal class ModelFactory {
        companion object {
            fun buildModelQuery(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    0x2A,
                    0x72,
                    0x42,
                )
            }
        }
    }
}
