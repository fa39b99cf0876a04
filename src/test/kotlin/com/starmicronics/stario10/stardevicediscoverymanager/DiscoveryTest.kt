/*
 * Checks StarDeviceDiscoveryManager over Robolectric's Bluetooth and USB shadows. Before each
 * test, three bonded Bluetooth devices, one USB device and one permitted USB accessory are
 * attached. discover then builds a manager for the given interface types, starts it, and waits up
 * to five seconds for onDiscoveryFinished. Each found printer is collected as an interface type
 * and identifier pair. The tests cover which devices are reported, how identifiers look, which
 * setups are refused, and when discovery ends.
 */
package com.starmicronics.stario10.stardevicediscoverymanager

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarPrinter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private class Found : StarDeviceDiscoveryManager.Callback {
        // A concurrent set, written from the callback and read by the test. A printer reported
        // twice counts once.
        val printers = ConcurrentHashMap.newKeySet<Pair<InterfaceType, String>>()
        val finished = CountDownLatch(1)
        // Counts finish callbacks, so a test can check there was exactly one; the latch alone
        // would hide a second.
        val finishedCount = AtomicInteger()
        override fun onPrinterFound(printer: StarPrinter) {
            printers.add(printer.connectionSettings.interfaceType to printer.connectionSettings.identifier)
        }
        override fun onDiscoveryFinished() {
            finishedCount.incrementAndGet()
            finished.countDown()
        }
    }

    /**
     * discoveryTime is set before startDiscovery and defaults to 200 here.
     */
    private fun discover(types: List<InterfaceType>, discoveryTime: Int = 200): Found {
        val found = Found()
        StarDeviceDiscoveryManagerFactory.create(types, context).apply {
            this.discoveryTime = discoveryTime
            callback = found
            startDiscovery()
        }
        // Fails the test if discovery does not finish within five seconds.
        assertTrue(found.finished.await(5, TimeUnit.SECONDS))
        return found
    }

    @Before
    fun attachPrinters() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val named = adapter.getRemoteDevice("00:11:62:AA:BB:CC").also { shadowOf(it).setName("mC-Print3-ABC") }
        // A Star address without a name is still reported; another maker's device is not.
        shadowOf(adapter).setBondedDevices(setOf(named, adapter.getRemoteDevice("00:15:0E:11:22:33"),
            adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")))

        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val configuration = UsbConfiguration(1, "c", 0, 0).apply {
            setInterfaces(arrayOf<Parcelable>(UsbInterface(0, 0, "i", 7, 1, 2)))
        }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1305, 1, 0, 0, 0, "STAR", "mC-Print3", "1.0",
            arrayOf(configuration), "SERIAL0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "SERIAL0001" })
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true)
        // The expected identifier for this accessory is the part of the serial after "=".
        val accessory = UsbAccessory("STAR", "mC-Print3", null, null, null, "UsSrN=ABC12345")
        shadowOf(usbManager).setAttachedUsbAccessory(accessory)
        // Permission is granted to the accessory. The USB test expects both it and the device.
        shadowOf(usbManager).grantPermission(accessory)
    }

    @Test
    fun bluetoothReportsBondedStarPrintersOnly() {
        // Identifiers are the addresses with separators removed. The unnamed device is listed; the
        // third is not.
        assertEquals(setOf(InterfaceType.Bluetooth to "001162AABBCC", InterfaceType.Bluetooth to "00150E112233"),
            discover(listOf(InterfaceType.Bluetooth)).printers)
    }

    @Test
    fun usbReportsDeviceAndAccessory() {
        // The device is reported by its serial, the accessory by its serial without the prefix.
        assertEquals(setOf(InterfaceType.Usb to "SERIAL0001", InterfaceType.Usb to "ABC12345"),
            discover(listOf(InterfaceType.Usb)).printers)
    }

    @Test
    fun severalInterfacesReportFromEach() {
        // Bluetooth appears twice in the list. Only the set of reporting interface types is
        // checked.
        val printers = discover(listOf(InterfaceType.Bluetooth, InterfaceType.Usb, InterfaceType.Bluetooth)).printers
        assertEquals(setOf(InterfaceType.Bluetooth, InterfaceType.Usb), printers.map { it.first }.toSet())
    }

    @Test
    fun emptyListAndUnavailableInterfaceAreRefused() {
        assertThrows(StarIO10ArgumentException::class.java) {
            // An empty list is refused by create itself.
            StarDeviceDiscoveryManagerFactory.create(emptyList(), context)
        }
        // With Bluetooth unsupported, create still succeeds; the exception comes from
        // startDiscovery.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Usb, InterfaceType.Bluetooth), context)
        assertThrows(StarIO10IllegalHostDeviceStateException::class.java) { manager.startDiscovery() }
    }

    @Test
    fun discoveryEndsAfterDiscoveryTimeOrOnStop() {
        val start = System.currentTimeMillis()
        val once = discover(listOf(InterfaceType.Bluetooth, InterfaceType.Usb), 500)
        val elapsed = System.currentTimeMillis() - start
        // Discovery must not end before discoveryTime. The upper bound allows for scheduling
        // delays.
        assertTrue("$elapsed ms", elapsed in 500..3000)
        // Waits past the end to catch a late second onDiscoveryFinished.
        Thread.sleep(500)
        assertEquals(1, once.finishedCount.get())

        val found = Found()
        val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Usb), context)
        // A long discoveryTime, so only stopDiscovery can end it within the five-second wait.
        manager.discoveryTime = 60000
        manager.callback = found
        manager.startDiscovery()
        // Starting again while discovery runs throws StarIO10InvalidOperationException.
        assertThrows(StarIO10InvalidOperationException::class.java) { manager.startDiscovery() }
        manager.stopDiscovery()
        // stopDiscovery must still lead to onDiscoveryFinished.
        assertTrue(found.finished.await(5, TimeUnit.SECONDS))
    }
}
