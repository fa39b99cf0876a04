/*
 * Connects to a USB accessory through Android's UsbManager, asks for permission, and opens the
 * accessory as one file descriptor wrapped in an input stream and an output stream. A background
 * coroutine keeps reading the input stream into receiveBuffer, and the read and peek overrides
 * serve data from that buffer, never from the stream directly. Writes go straight to the output
 * stream. prepare checks that the USB service exists, doConnect opens the accessory and starts the
 * reader, and disconnect cancels that reader's token, closes the streams and empties the buffer.
 */
package com.starmicronics.stario10.rawport

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.command.SettingCommands
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.stardevicediscoverymanager.UsbAccessoryDiscoverer
import com.starmicronics.stario10.util.ByteQueue
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.UsbPermissionRequester
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbAccessoryPort(identifier: String, private val context: Context) :
    AbstractRawPort(identifier) {

    /**
     * When null, doConnect looks the accessory up by identifier. Any failed connect resets it to
     * null, so the next attempt runs a fresh lookup.
     */
    var accessory: UsbAccessory? = null

    private var parcelDescriptor: ParcelFileDescriptor? = null
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null

    companion object {
        // Older Android versions may need a second attempt to open the accessory
        private val openRetryLimit = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) 1 else 0
    }

    /**
     * Called from prepare, so a host with no USB service fails with UsbUnavailable before any
     * connect attempt.
     */
    private fun ensureUsbAvailable() {
        if (context.getSystemService(Context.USB_SERVICE) == null) {
            val exception = StarIO10IllegalHostDeviceStateException("USB unavailable.",
                StarIO10ErrorCode.UsbUnavailable)
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    private fun findAccessory(identifier: String): UsbAccessory {
        return UsbAccessoryDiscoverer.findAccessory(identifier, context) ?: kotlin.run {
            val exception = StarIO10NotFoundException("Device not found.")
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    override val interfaceType: InterfaceType get() {
        return InterfaceType.Usb
    }

    /**
     * The port identifier always comes first; model and serial are added only when an accessory is
     * set and reports them.
     */
    override fun listIdentifiers(): List<String> {
        val identifiers = ArrayList<String>()

        identifiers.add(identifier)

        accessory?.model?.let {
            identifiers.add(it)
        }
        accessory?.serial?.let {
            identifiers.add(it)
        }

        return identifiers
    }

    override fun prepare() {
        ensureUsbAvailable()
    }

    override fun doConnect(timeout: Int) {
        val retrievedAccessory = accessory ?: findAccessory(identifier)

        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // A false result goes to the else branch, which throws UsbUnavailable; the outer catch
            // logs it and rethrows it.
            val hasPermission = UsbPermissionRequester(context).requestPermission(retrievedAccessory)

            if (hasPermission) {
                var parcelDescriptor: ParcelFileDescriptor? = null

                var count = 0
                // With openRetryLimit 1, the loop can run for count 0 and 1, so there are at most
                // two openAccessory calls 500 ms apart. With 0 there is one call.
                while (parcelDescriptor == null && count <= openRetryLimit) {
                    // Retry fallback
                    if (count > 0) {
                        Thread.sleep(500)
                    }

                    parcelDescriptor = usbManager.openAccessory(retrievedAccessory)
                    count += 1
                }


                // A descriptor that is still null after every attempt becomes a communication
                // exception, which is handled by the same catch as the other failures.
                val fileDescriptor = parcelDescriptor?.fileDescriptor ?: throw StarIO10CommunicationException("Open failed.")

                val inputStream = FileInputStream(fileDescriptor)
                val outputStream = FileOutputStream(fileDescriptor)

                // The fields are set only after opening succeeds, so a failed connect leaves the
                // previous field values in place.
                this.parcelDescriptor = parcelDescriptor
                this.inputStream = inputStream
                this.outputStream = outputStream

                // Each connection's reader gets a token of its own: one cancelled by a disconnect
                // can't stop the new loop, and the old loop still sees its cancellation.
                cancelToken = CancellationToken()
                startReading(inputStream, cancelToken)
            } else {
                throw StarIO10IllegalHostDeviceStateException("USB unavailable.",
                    StarIO10ErrorCode.UsbUnavailable)
            }
        } catch (exception: Exception) {
            // Clears the cached accessory so the next doConnect rediscovers it; the original
            // exception is rethrown after logging.
            this.accessory = null
            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }

    override fun disconnect() {
        // Cancelling first lets the reader loop stop at its next check instead of reading from
        // streams that are about to be closed.
        cancelToken.cancel()

        // On API 28 and lower, a status request is written before closing, and any failure of that
        // write is ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                val statusRequestCommand = SettingCommands.SenseCommands.getSenseRequestBytes()
                writeBytes(statusRequestCommand, 0)
            } catch (exception: Exception) {
            }
        }

        inputStream?.close()
        outputStream?.close()
        parcelDescriptor?.close()

        // With outputStream null, writeBytes after a disconnect writes nothing and throws nothing.
        parcelDescriptor = null
        inputStream = null
        outputStream = null

        // Drops unread bytes so a later connection does not return data received on this one.
        receiveBuffer.clear()
    }

    /**
     * Filled by the reader coroutine and drained by the doRead and doPeek overrides, so it is
     * shared between two threads.
     */
    private val receiveBuffer = ByteQueue<Byte>()
    private var cancelToken = CancellationToken()

    private fun startReading(inputStream: FileInputStream, cancelToken: CancellationToken) {
        // Each connection gets its own scope; the loop ends only when its token is cancelled.
        val supervisorJob = SupervisorJob()
        val coroutineScope = CoroutineScope(Dispatchers.Default + supervisorJob)

        coroutineScope.launch {
            withContext(Dispatchers.IO) {
                while (!cancelToken.isCancelled()) {
                    try {
                        val readBuffer = ByteArray(1024)
                        // read returns between 0 and 1024 bytes, or -1 at end of stream. For
                        // example, 300 bytes read means indices 0 to 299 are copied out.
                        val sizeRead = inputStream.read(readBuffer, 0, readBuffer.size)

                        // A -1 result and any read exception both just skip to the 10 ms delay, so
                        // the loop keeps polling until it is cancelled.
                        if (sizeRead >= 0) {
                            val array = readBuffer.slice(0 until sizeRead).toByteArray()
                            appendReceived(array)
                        }
                    } catch (e: Exception) {
                        // Do nothing
                    }
                    delay(10)
                }
            }
        }
    }

    private fun appendReceived(buffer: ByteArray) {
        receiveBuffer.addAll(buffer.toList())
        Logger.of(this).log { Logger.formatReceived(buffer.toList()) }
    }

    override fun doReadBytes(size: Int): List<Byte> {
        // Returns bytes the reader has already queued, and does not wait on the stream.
        return receiveBuffer.take(size).toList()
    }

    override fun doReadBytesInRange(range: Range<Int>): List<Byte> {
        return receiveBuffer.takeRange(range).toList()
    }

    override fun doPeekBytes(max: Int): List<Byte> {
        return receiveBuffer.peek(max).toList()
    }

    override fun writeBytes(data: List<Byte>, timeout: Int) {
        val byteArray = data.toByteArray()
        try {
            // Any write exception is replaced by a StarIO10CommunicationException, which is logged
            // and thrown.
            outputStream?.write(byteArray, 0, byteArray.size)
        } catch (e: Exception) {
            val exception = StarIO10CommunicationException("Write failed.")
            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }
}
