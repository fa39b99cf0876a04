/*
 * Opens and uses a Bluetooth serial connection through an insecure RFCOMM socket to the Serial
 * Port Profile service. prepare checks that the adapter is on, and doConnect looks up and caches
 * the BluetoothDevice, then retries the socket connection until it succeeds or the timeout passes.
 * Read, range-read and peek all draw from one shared ByteQueue that readAvailable refills from the
 * socket, and writes go out in chunks. The socket must have been stored by doConnect before any
 * read or write, and disconnect drops both the socket and any buffered bytes that were not yet
 * read.
 */
package com.starmicronics.stario10.rawport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.stardevicediscoverymanager.BluetoothDeviceFinder
import com.starmicronics.stario10.util.ByteQueue
import com.starmicronics.stario10.util.Stopwatch
import com.starmicronics.stario10.util.TextUtils
import java.io.IOException
import java.util.UUID

/**
 * Represents a port that uses the Bluetooth interface for communication.
 */
internal class BluetoothPort(identifier: String) : AbstractRawPort(identifier) {

    companion object {
        private const val SPP_UUID_STRING = "00001101-0000-1000-8000-00805F9B34FB"
        // NOTE: UUID has been known as Serial Port Profile (SPP) digits.
        private val SPP_UUID: UUID = UUID.fromString(SPP_UUID_STRING)
    }

    private var device: BluetoothDevice? = null
    private var socket: BluetoothSocket? = null
    /**
     * Holds received bytes until they are consumed; peeked bytes stay here for the next read.
     */
    private val buffer = ByteQueue<Byte>()

    override val interfaceType: InterfaceType
        get() = InterfaceType.Bluetooth

    override fun listIdentifiers(): List<String> {
        val identifiers = mutableListOf<String>()

        identifiers.add(identifier)

        // The device is only set once doConnect has found it, so before that only the given
        // identifier is listed.
        device?.let {
            val name = it.name
            // A bonded device may have no name yet; only a known name is listed.
            name?.let { identifiers.add(it) }
            identifiers.add(TextUtils.normalizeMacAddress(it.address))
        }

        return identifiers
    }

    override fun prepare() {
        ensureAdapterEnabled()
    }

    private fun ensureAdapterEnabled() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // A null adapter means the host has no Bluetooth; any state other than STATE_ON, including
        // turning on, is rejected.
        if (adapter == null || adapter.state != BluetoothAdapter.STATE_ON) {
            val exception = StarIO10IllegalHostDeviceStateException("Bluetooth unavailable.", StarIO10ErrorCode.BluetoothUnavailable)
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    @SuppressLint("MissingPermission")
    private fun findDevice(identifier: String): BluetoothDevice {
        return BluetoothDeviceFinder.findDevice(identifier)
            ?: run {
                val exception = StarIO10NotFoundException("Device not found.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }
    }

    @SuppressLint("MissingPermission")
    private fun readAvailable() {
        // Throws when called before doConnect has stored a socket; a failed read is swallowed, so
        // the caller only sees fewer bytes in the buffer.
        val socket = socket ?: throw IllegalStateException()

        val chunkSize = 10240
        val data = ByteArray(chunkSize)
        try {
            // The available() check keeps the call from blocking when nothing has arrived, so one
            // call may add no bytes or fewer than a caller needs, at most 10240 bytes.
            if (1 <= socket.inputStream.available()) {
                val size = socket.inputStream.read(data, 0, chunkSize)
                // read returns -1 at end of stream, and this check skips that case.
                if (0 <= size) {
                    val bytes = data.toList().subList(0, size)
                    buffer.addAll(bytes)
                    Logger.of(this).log { Logger.formatReceived(bytes) }
                }
            }
        } catch (e: IOException) {}
    }

    @SuppressLint("MissingPermission")
    override fun doConnect(timeout: Int) {
        // The cached device lets a reconnect skip the lookup.
        var device = this.device
        if (device == null) {
            device = findDevice(identifier)
            this.device = device
        }

        val stopwatch = Stopwatch()
        stopwatch.start()

        while (true) {
            var socket: BluetoothSocket? = null
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                socket.connect()
                this.socket = socket
                break
            } catch (e: Exception) {
                // The failed socket is closed, so no retry leaves one open.
                try { socket?.close() } catch (e: IOException) {}
            }

            // The timeout is checked only after a failed attempt, so even a timeout of 0 makes one
            // attempt. With a timeout of 3000, attempts repeat with 10 ms pauses until more than
            // 3000 has elapsed.
            if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException("Open failed.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }

            Thread.sleep(10L)
        }
    }

    override fun disconnect() {
        // An IOException on one close skips the remaining closes, but finally still clears the
        // socket and buffer.
        try {
            socket?.outputStream?.close()
            socket?.inputStream?.close()
            socket?.close()
        } catch (e: IOException) {
        } finally {
            socket = null
            buffer.clear()
        }
    }

    override fun doReadBytes(size: Int): List<Byte> {
        // readAvailable runs at most once with no waiting, so take may be given a size larger than
        // what is buffered.
        if (buffer.size() < size) {
            readAvailable()
        }

        // Take removes the bytes from the buffer; doPeekBytes below uses peek, which leaves them.
        val bytes = buffer.take(size)
        return bytes.toList()
    }

    override fun doReadBytesInRange(range: Range<Int>): List<Byte> {
        // The range's upper bound is used as the number of bytes needed in the buffer.
        if (buffer.size() < range.upper) {
            readAvailable()
        }

        val bytes = buffer.takeRange(range)
        return bytes.toList()
    }

    override fun doPeekBytes(size: Int): List<Byte> {
        if (buffer.size() < size) {
            readAvailable()
        }

        val bytes = buffer.peek(size)
        return bytes.toList()
    }

    @SuppressLint("MissingPermission")
    override fun writeBytes(data: List<Byte>, timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        val socket = socket ?: throw IllegalStateException()

        var index = 0
        var lastChunkSize = 1024

        try {
            val dataArray = data.toByteArray()

            while (index < data.size) {
                val remainingLength = data.size - index
                // The chunk only shrinks for the remainder, so 2500 bytes are written as 1024,
                // 1024, then 452.
                lastChunkSize = if (remainingLength < lastChunkSize) remainingLength else lastChunkSize
                socket.outputStream.write(dataArray, index, lastChunkSize)
                Logger.of(this).log { Logger.formatWrite(dataArray.toList().subList(index, index + lastChunkSize)) }
                index += lastChunkSize

                // The timeout is checked only between chunks, so a write that blocks is not cut
                // short by it.
                if (timeout < stopwatch.elapsed().toInt()) {
                    throw StarIO10Exception("")
                }
            }
        } catch (e: Exception) {
            // Every failure, including the timeout thrown above, is reported as this same
            // communication exception.
            val exception = StarIO10CommunicationException("Write failed.")
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }
}
