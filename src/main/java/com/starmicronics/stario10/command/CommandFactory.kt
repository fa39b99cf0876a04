/*
 * Builds the byte commands that write printer settings. Each command starts with ESC, GS and fixed
 * bytes, then a length from ObjectDumper.intToBytes, a one-byte marker and an optional payload.
 * The length always counts the marker plus the payload. encodeConfig sends a config string, while
 * encodeArea sends a SettingsMode code and an optional password.
 */
package com.starmicronics.stario10.command

import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.ObjectDumper

internal class CommandFactory {
    internal class Builder {
        companion object {
            /**
             * Construct command which sets printer config value.
             *
             * @param starConfig Config string.
             * @return Constructed command.
             */
            fun encodeConfig(starConfig: String): List<Byte> {
                // Kotlin's toByteArray defaults to UTF-8, so length counts bytes, not characters:
                // "é" adds two.
                val json: List<Byte> = starConfig.toByteArray().toList()
                val length = json.size
                val commands: MutableList<Byte> = mutableListOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    0x29,
                    0x23,
                )
                // The +1 covers the 0x30 marker that precedes the payload, so a 10-byte config is
                // announced as 11.
                commands.addAll(ObjectDumper.intToBytes(length + 1))
                commands.add(0x30)
                commands.addAll(json)

                return commands
            }

            /**
             * Construct command which sets printer config/user settings.
             *
             * @param area Enum value specifies write-into area.
             * @param password Config/user data password.
             * @return Constructed command.
             */
            fun encodeArea(
                area: SettingsMode,
                password: String?,
            ): List<Byte> {
                val command: MutableList<Byte> = mutableListOf(
                    ControlCode.ESC.code,
                    ControlCode.GS.code,
                    0x29,
                )
                command.add(area.code)

                // A null or empty password sends length 1, which covers only the 0x31 marker, and
                // no password bytes.
                if (password.isNullOrEmpty()) {
                    command.addAll(ObjectDumper.intToBytes(1))
                    command.add(0x31)
                } else {
                    val passwordBytes: List<Byte> = password.toByteArray().toList()
                    // A password "1234" gives length 5: four password bytes plus the 0x31 marker.
                    command.addAll(ObjectDumper.intToBytes(passwordBytes.size + 1))
                    command.add(0x31)
                    command.addAll(passwordBytes)
                }

                return command
            }
        }
    }
}
