package com.starmicronics.stario10.bluetoothusb

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.ParcelFileDescriptor
import android.util.CloseGuard
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import standin.printer.StandInPrinter
import sun.misc.Unsafe

// Custom shadows that carry the bytes between the library's ports and the stand-in printer where Robolectric's own
// shadows fall short (build-notes.md). Each connection the port makes is served by a session of [attached].

/** The stand-in printer that plays every device of the current test. */
lateinit var attached: StandInPrinter

/** The device sides of the connections made in a test; [detachAll] ends them. */
private val deviceSides = CopyOnWriteArrayList<Closeable>()

/**
 * Closing each device side ends the stream its session reads, so the serving thread finishes.
 * claimRefused is reset so the next test claims interfaces normally. refusals and
 * closedAfterRefusal keep their counts.
 */
fun detachAll() = deviceSides.onEach { it.close() }.clear().also { PrinterUsbConnection.claimRefused = false }

/**
 * Not shadowed by Robolectric: gives a socket on shadow pipes, served by the stand-in as an SPP link. The socket's
 * output pipe wakes the stand-in on each write (a pipe's reader otherwise waits up to 1 s unless the writer flushes).
 */
@Implements(BluetoothDevice::class)
class PrinterBluetoothDevice : ShadowBluetoothDevice() {
    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also { socket ->
            val received = PipedInputStream()
            shadowOf(socket).setOutputStream(object : PipedOutputStream(received) {
                override fun write(b: ByteArray, off: Int, len: Int) = super.write(b, off, len).also { flush() }
            })
            // Runs on a daemon thread so an unfinished session never holds the test JVM open.
            // Answers go into the socket's input feeder.
            thread(isDaemon = true) { attached.session("bt").serve(received, shadowOf(socket).inputStreamFeeder) }
        }
}

/** Robolectric's bulkTransfer ignores the direction: OUT transfers go to the stand-in, IN transfers read its answers. */
@Implements(UsbDeviceConnection::class)
class PrinterUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * One session per connection, opened on its first transfer. A connection that never transfers
     * opens none.
     */
    private val usb by lazy { attached.session("usb") }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) length.also { usb.write(buffer.copyOf(length)) }
        else usb.read(length).also { it.copyInto(buffer) }.size

    /** With [claimRefused] set, the interface is held by another app. */
    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        if (!claimRefused) return super.claimInterface(intf, force)
        refusals++
        return false
    }

    @Implementation
    protected fun close() { if (claimRefused) closedAfterRefusal++ }

    /**
     * This state is shared by every connection in the process and is read by the tests after the
     * port gives up.
     */
    companion object {
        var claimRefused = false
        var refusals = 0
        var closedAfterRefusal = 0
    }
}

/** Robolectric's openAccessory gives a plain file: here the descriptor is one end of a socket the stand-in serves. */
@Implements(UsbManager::class)
class PrinterUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openAccessory(accessory: UsbAccessory): ParcelFileDescriptor {
        // Port 0 lets the system pick a free loopback port, so tests never clash over a fixed one.
        val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        val hostSide = SocketChannel.open(server.localAddress)
        // The connect has already completed on loopback, so accept returns at once. One connection
        // is all that is needed, so the server closes right after.
        val deviceSide = server.accept().also { server.close() }
        // Tracked so that detachAll closes it, which ends the session reading from it.
        deviceSides.add(deviceSide)
        // The host side is never closed here (the port closes its descriptor) and stays referenced.
        hostSides.add(hostSide)
        thread(isDaemon = true) {
            attached.session("usb").serve(Channels.newInputStream(deviceSide), Channels.newOutputStream(deviceSide))
        }
        // No public API wraps a socket's descriptor number: the descriptor of a file is pointed at the socket.
        return ParcelFileDescriptor.open(File.createTempFile("accessory", null), ParcelFileDescriptor.MODE_READ_WRITE)
            .also { unsafe.putInt(it.fileDescriptor, offset(FileDescriptor::class.java, "fd"),
                unsafe.getInt(hostSide, offset(Class.forName("sun.nio.ch.SocketChannelImpl"), "fdVal"))) }
    }

    private companion object {
        val hostSides = CopyOnWriteArrayList<SocketChannel>()
        /**
         * Reads the JVM's single Unsafe instance through its private static field.
         */
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        fun offset(type: Class<*>, field: String) = unsafe.objectFieldOffset(type.getDeclaredField(field))
    }
}

/** The port closes the socket through its streams; Robolectric's own close needs java.io opened to it (Java 17). */
@Implements(ParcelFileDescriptor::class)
class PrinterAccessoryDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    override fun close() = ReflectionHelpers.getField<CloseGuard>(descriptor, "mGuard").close()
}
