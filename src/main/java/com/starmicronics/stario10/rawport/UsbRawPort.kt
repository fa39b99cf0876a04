/*
 * Implements a raw port over the Android USB host API: it finds a device, gets permission, claims
 * its first interface and moves bytes over its bulk endpoints. doConnect sets device and
 * connection. writeBytes, readStatus and fillBuffer need both and throw IllegalStateException when
 * either is missing. disconnect releases them and empties the receive queue. Writes go out in
 * chunks of up to 16 KB with a shrinking time budget. Reads first top up a ByteQueue with at most
 * one bulk transfer, then take or peek bytes from that queue.
 */
package com.starmicronics.stario10.rawport

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.extension.getInEndpoint
import com.starmicronics.stario10.extension.getOutEndpoint
import com.starmicronics.stario10.extension.getValidSerialNumber
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.stardevicediscoverymanager.UsbDeviceDiscoverer
import com.starmicronics.stario10.util.ByteQueue
import com.starmicronics.stario10.util.Stopwatch
import com.starmicronics.stario10.util.UsbPermissionRequester

/**
 * The identifier is used to look up the device only when no device has been assigned before
 * connecting.
 */
internal class UsbRawPort(identifier: String, private val context: Context): AbstractRawPort(identifier) {
    companion object {
        /**
         * Serves as the lower bound for each write chunk's timeout, the upper bound for status
         * reads and the fixed wait for each read attempt.
         */
        private const val MIN_TIMEOUT = 100

        private const val MAX_CHUNK_SIZE = 16 * 1024 // 16 KB
        private const val MIN_READ_SIZE = 64
    }

    /**
     * If this is set before connecting, doConnect uses it and skips the lookup. Both a failed
     * connect and disconnect reset it to null.
     */
    var device: UsbDevice? = null
    private var connection: UsbDeviceConnection? = null

    /**
     * Holds bytes received from the device that callers have not yet consumed.
     */
    private val buffer = ByteQueue<Byte>()

    override val interfaceType: InterfaceType
        get() = InterfaceType.Usb

    /**
     * The identifier always comes first. The device name and any valid serial number are added
     * only while a device is set, so before a connect the list has one entry.
     */
    override fun listIdentifiers(): List<String> {
        val list = mutableListOf<String>(identifier)
        val deviceName = device?.deviceName ?: return list
        list.add(deviceName)
        device?.getValidSerialNumber()?.let { list.add(it) }
        return list
    }

    /**
     * Only checks that the USB system service exists; no device is touched here.
     */
    private fun requireUsbService() {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val e = StarIO10IllegalHostDeviceStateException("USB unavailable.", StarIO10ErrorCode.UsbUnavailable)
            Logger.of(this).log { Logger.describe(e) }
            throw e
        }
    }

    override fun prepare() {
        requireUsbService()
    }

    private fun findDevice(identifier: String): UsbDevice {
        return UsbDeviceDiscoverer.findDevice(identifier, context) ?: run {
            val e = StarIO10NotFoundException("Device not found. Connect the USB cable or turn on the device (if the StarPrinter instance has been opened, call the closeAsync method first), and try again.")
            Logger.of(this).log { Logger.describe(e) }
            throw e
        }
    }

    /**
     * Permission is requested before the endpoints are checked and the device is opened. Any
     * failure inside the try resets device to null, so the next attempt searches again.
     */
    override fun doConnect(timeout: Int) {
        val device = this.device ?: run {
            try {
                findDevice(identifier)
            }
            catch (e: SecurityException) {
                // A SecurityException from the lookup is reported as the same USB-unavailable
                // error as a refused permission.
                throw StarIO10IllegalHostDeviceStateException("USB unavailable.", StarIO10ErrorCode.UsbUnavailable)
            }
        }

        try {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val permissionRequester = UsbPermissionRequester(context)
            if (!permissionRequester.requestPermission(device)) {
                throw StarIO10IllegalHostDeviceStateException("USB unavailable.", StarIO10ErrorCode.UsbUnavailable)
            }

            if (device.getInEndpoint() == null) {
                throw StarIO10CommunicationException("Open failed.")
            }

            if (device.getOutEndpoint() == null) {
                throw StarIO10CommunicationException("Open failed.")
            }

            val connection = manager.openDevice(device) ?: throw StarIO10CommunicationException("Open failed.")
            if (!connection.claimInterface(device.getInterface(0), true)) {
                // The opened connection is not kept, so it is closed here.
                connection.close()
                throw StarIO10CommunicationException("Open failed.")
            }

            // Both fields are set only after the interface is claimed, so a failed open never
            // leaves a half-set connection.
            this.connection = connection
            this.device = device
        }
        catch (e: Exception) {
            this.device = null
            Logger.of(this).log { Logger.describe(e) }
            throw e
        }
    }

    /**
     * The interface is released only when a device is set. The fields and the queue are cleared in
     * every case.
     */
    override fun disconnect() {
        device?.let {
            connection?.releaseInterface(it.getInterface(0))
            connection?.close()
        }

        device = null
        connection = null
        buffer.clear()
    }

    fun readStatus(timeout: Int): Byte {
        // Caps the wait at 100 ms: a timeout of 500 becomes 100, while 50 stays 50.
        val actualTimeout = if (timeout > MIN_TIMEOUT) MIN_TIMEOUT else timeout
        val list = ByteArray(1)
        val connection = this.connection ?: throw IllegalStateException()

        // One-byte control read; any non-negative result counts as success and returns the first
        // byte.
        if (connection.controlTransfer(161, 1, 0, 0, list, list.size, actualTimeout) >= 0) {
            return list[0]
        }

        StarIO10CommunicationException("Device IO Control failed.").let { e ->
            Logger.of(this).log { Logger.describe(e) }
            throw e
        }
    }

    override fun writeBytes(data: List<Byte>, timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        var offset = 0

        val device = this.device ?: throw IllegalStateException()
        val connection = this.connection ?: throw IllegalStateException()

        while (offset < data.size) {
            // For 40000 bytes, the chunks are 16384, 16384 and 7232.
            val chunkSize = if (offset + MAX_CHUNK_SIZE < data.size) MAX_CHUNK_SIZE else data.size - offset
            val remainingTimeout = timeout - stopwatch.elapsedMillis.toInt()
            // With a 1000 ms timeout and 950 ms already spent, 50 is raised to 100, so the whole
            // write can run past the requested timeout.
            val actualTimeout = if (remainingTimeout < MIN_TIMEOUT) MIN_TIMEOUT else remainingTimeout
            val bytesWritten = connection.bulkTransfer(device.getOutEndpoint(), data.subList(offset, offset + chunkSize).toByteArray(), chunkSize, actualTimeout)
            if (bytesWritten <= 0) {
                val e = StarIO10CommunicationException("Write failed.")
                Logger.of(this).log { Logger.describe(e) }
                throw e
            }
            else {
                Logger.of(this).log { Logger.formatWrite(data.subList(offset, offset + bytesWritten)) }
            }
            // The offset advances by the count the transfer reports, so a short write resends the
            // rest in the next pass; a transfer of 0 bytes fails above instead of looping forever.
            offset += bytesWritten
        }
    }

    /**
     * The request size is clamped to 64..10240: wanting 10 bytes with 4 queued asks for 64, and
     * wanting 20000 with none queued asks for 10240. At most one transfer's data is added, so
     * fewer than count bytes may end up queued.
     */
    private fun fillBuffer(count: Int) {
        if (buffer.size() >= count) return

        var bytesRead = count - buffer.size()
        if (bytesRead < MIN_READ_SIZE) {
            bytesRead = MIN_READ_SIZE
        }
        else if (bytesRead > 10240) {
            bytesRead = 10240
        }

        val data = ByteArray(bytesRead)

        val device = this.device ?: throw IllegalStateException()
        val connection = this.connection ?: throw IllegalStateException()

        // Up to two read attempts; stop after the first one that returns data
        repeat(2) {
            // Each attempt waits up to 100 ms. If neither returns data, the queue is left as it
            // was.
            val result = connection.bulkTransfer(device.getInEndpoint(), data, data.size, MIN_TIMEOUT)
            if (result > 0) {
                data.slice(0 until result).let {
                    buffer.addAll(it)
                    Logger.of(this).log { Logger.formatReceived(it) }
                }
                return
            }
        }
    }

    /**
     * fillBuffer does not guarantee that count bytes are queued before the take.
     */
    override fun doReadBytes(count: Int): List<Byte> {
        fillBuffer(count)
        return buffer.take(count).toList()
    }

    override fun doReadBytesInRange(range: Range<Int>): List<Byte> {
        // The queue is topped up toward the range's upper bound, the most bytes the range can
        // take.
        fillBuffer(range.upper)
        return buffer.takeRange(range).toList()
    }

    /**
     * Unlike the read methods, this leaves the bytes in the queue for later reads.
     */
    override fun doPeekBytes(count: Int): List<Byte> {
        fillBuffer(count)
        return buffer.peek(count).toList()
    }
}
