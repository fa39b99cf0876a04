package com.starmicronics.stario10.rawport

import android.util.Range
import com.starmicronics.stario10.InterfaceType

/**
 * Represents a raw port used for direct I/O communication with a hardware device.
 */
interface RawPort {
    /**
     * The identifier of the port.
     */
    val identifier: String

    /**
     * The name of the port.
     */
    val name: String

    /**
     * The interface type of the port.
     */
    val interfaceType: InterfaceType

    /**
     * The opening status of the port.
     */
    val isConnected: Boolean

    /**
     * Connects to the specified port with a timeout.
     *
     * @param timeout The timeout in milliseconds.
     */
    fun connect(timeout: Int)

    /**
     * Closes the communication port.
     */
    fun close()

    /**
     * Reads a specified number of bytes.
     *
     * @param size The number of bytes to be read.
     * @return A list of bytes containing read data.
     */
    fun readBytes(size: Int): List<Byte>

    /**
     * Reads bytes within a specified range.
     *
     * @param range The index range in the form of `[start, end)`.
     *        It cannot exceed the maximum number of bytes available for reading.
     *        The method attempts to read `end - start` bytes.
     * @return A list of bytes containing read data.
     */
    fun readBytesInRange(range: Range<Int>): List<Byte>

    /**
     * Retrieves a specified number of bytes from the beginning without removing from the internal buffer.
     *
     * @param size The size in bytes to read.
     * @return A list of peeked bytes.
     */
    fun peekBytes(size: Int): List<Byte>

    /**
     * Reads a specified number of bytes with a timeout.
     *
     * @param size The number of bytes to be read.
     * @param timeout The timeout value in milliseconds.
     * @return A list of bytes containing read data.
     */
    fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte>

    /**
     * Reads and discards any pending input.
     */
    fun clearReceiveBuffer()

    /**
     * Writes data to the port with a timeout.
     *
     * @param data The data to write.
     * @param timeout The timeout in milliseconds.
     */
    fun writeData(data: List<Byte>, timeout: Int)

    /**
     * Evaluates whether the specified host interface and identifier match.
     *
     * @param interfaceType The host interface from which to obtain the identifiers.
     * @param identifier The identifier to compare.
     * @return `true` if the interface and identifier match; `false` otherwise.
     */
    fun matchesInterface(interfaceType: InterfaceType, identifier: String?): Boolean
}
