/*
 * Tests two rules of raw ports over Robolectric's Bluetooth shadows, with one bonded device set up
 * before each test. First, PortRegistry.openPort refuses a second open of the same port until it
 * is closed and unregistered. Second, CommandTransport.transport writes the parser's bytes and
 * takes only the reply the parser consumes, leaving later bytes in the port.
 */
package com.starmicronics.stario10.rawport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.PortRegistry
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.commandparser.DisabledFlagParser
import com.starmicronics.stario10.util.CommandTransport
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rules of the raw ports that the jobs rest on, over Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class RawPortTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val address = "00:11:62:00:00:01"

    @Before
    fun bondPrinter() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address)))
    }

    private fun open() = PortRegistry.openPort(InterfaceType.Bluetooth, address, 1000, context)

    /**
     * Closes the port and removes it from PortRegistry. The tests reopen only after both steps.
     */
    private fun release(port: RawPort) {
        port.close()
        PortRegistry.unregister(port)
    }

    @Test
    fun aPortInUseIsRefusedUntilReleased() {
        val port = open()
        // A second open while the first port is held throws StarIO10InUseException.
        assertThrows(StarIO10InUseException::class.java) { open() }
        release(port)
        // After release the same address opens again. It is released at once so no port stays
        // registered.
        release(open())
    }

    @Test
    fun transportConsumesOnlyTheParsedReply() {
        val port = open()
        try {
            // Reads the private socket field by reflection to reach the shadow's input feeder and
            // output sink.
            val socket = shadowOf(BluetoothPort::class.java.getDeclaredField("socket")
                .apply { isAccessible = true }.get(port) as BluetoothSocket)
            // A status frame (9 bytes, cover open) followed by the first bytes of a later reply.
            socket.inputStreamFeeder.write(byteArrayOf(0x23, 0, 0x20, 0, 0, 0, 0, 0, 0, 0x41, 0x42))
            val parser = DisabledFlagParser().apply { bytes = listOf<Byte>(0x1B, 0x06, 0x01) }

            // Writes the parser's three bytes, then hands the reply to the parser.
            CommandTransport.transport(port, parser, 1000)

            assertArrayEquals(byteArrayOf(0x1B, 0x06, 0x01), socket.outputStreamSink.readNBytes(3))
            assertTrue(parser.status.coverOpen)
            // The two bytes after the frame are still in the port, so transport read no further
            // than the frame.
            assertEquals(listOf<Byte>(0x41, 0x42), port.readBytes(1024))
        } finally {
            release(port)
        }
    }
}
