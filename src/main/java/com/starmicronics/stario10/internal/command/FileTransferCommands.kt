/*
 * Encodes a file name and its content into one command: a five-byte header, then the name and the
 * content, each prefixed with its length.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

/**
 * Command for file transfer.
 */
internal class FileTransferCommands {

    internal class FileTransferFactory {
        companion object {
            fun encode(fileName: String, fileByteArray: ByteArray): ByteArray {

                // The text is parsed as decimal, so the byte is 49 (0x31).
                val function = "49".toByte()

                // Kotlin's toByteArray uses UTF-8, so the length counts encoded bytes, not
                // characters.
                val fileNameByteArray = fileName.toByteArray()
                var fileNameHeaderLength = fileNameByteArray.size
                val fileNameHeader =
                    byteArrayOf(
                        (fileNameHeaderLength).toByte(),
                        (fileNameHeaderLength / 0x100).toByte()
                    ) + fileNameByteArray

                // Lengths are written low byte first, and toByte keeps only the low eight bits of
                // each quotient; for example, a 70000-byte file (0x11170) gives 0x70, 0x11, 0x01,
                // 0x00.
                var fileContentHeaderLength = fileByteArray.size
                val fileContentHeader = byteArrayOf(
                    (fileContentHeaderLength).toByte(),
                    (fileContentHeaderLength / 0x100).toByte(),
                    (fileContentHeaderLength / 0x10000).toByte(),
                    (fileContentHeaderLength / 0x1000000).toByte()
                ) + fileByteArray

                return byteArrayOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x5D.toByte(),
                    0x46.toByte(),
                    function,
                ) + fileNameHeader + fileContentHeader
            }
        }
    }
}
