/*
 * Builds two fixed sequences: a five-byte settings request and the two-byte ESC GS pair on its
 * own.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class SettingsCommands {
    internal class SettingsRequestCommands {
        companion object {
            /**
             * Starts with ESC but not GS, so it does not begin with the bytes of
             * buildSettingsPrefix; it ends with LF and then NULL.
             */
            fun buildSettingsRequest(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    0x23,
                    0x2A,
                    ControlCode.LF.value,
                    ControlCode.NULL.value,
                )
            }
        }
    }

    internal class SettingsPrefixCommands {
        companion object {
            fun buildSettingsPrefix(): List<Byte> {
                return listOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value
                )
            }
        }
    }
}
