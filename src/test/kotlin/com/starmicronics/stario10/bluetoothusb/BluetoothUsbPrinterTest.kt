/*
 * Exercises StarPrinter open, print, status and close against one StandInPrinter over Bluetooth, a
 * USB device and a USB accessory, with Robolectric shadows for the adapter, USB manager and
 * connection. Each test first sets up the host side: bonding an address, attaching a device with
 * or without permission, or attaching an accessory. It then opens through open, which records the
 * printer so that @After closes it. printAndReadStatus checks that the sent bytes appear
 * hex-encoded in the given channel's records, then opens the cover on the printer and expects the
 * status to report it. Failure tests check the exception class and errorCode for an unbonded
 * address, Bluetooth off, missing USB permission and a refused interface claim.
 */
package com.starmicronics.stario10.bluetoothusb

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.printer.StandInPrinter

/** Open, print, status and close from StarPrinter over Bluetooth, a USB device and a USB accessory. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterBluetoothDevice::class, PrinterUsbConnection::class, PrinterUsbManager::class,
    PrinterAccessoryDescriptor::class])
class BluetoothUsbPrinterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val printer = StandInPrinter().also { attached = it }
    /**
     * A one-line text document, built once per test instance and used by printAndReadStatus when
     * no raw data is given.
     */
    private val document = StarXpandCommandBuilder()
        .addDocument(DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("Hello\n"))).getCommands()

    private val opened = mutableListOf<StarPrinter>()

    /**
     * detachAll runs through also, only after runBlocking has closed every opened printer.
     */
    @After
    fun closeAndDetach() = runBlocking { opened.forEach { it.closeAsync().await() } }.also { detachAll() }

    private fun open(type: InterfaceType, identifier: String) = StarPrinter(StarConnectionSettings(type, identifier), context)
        .also { opened.add(it); runBlocking { it.openAsync().await() } }

    /**
     * Joins the hex tails of this channel's data records; records "bt data 4142" and "bt data 0a"
     * give "41420a".
     */
    private fun printed(channel: String) = printer.records.filter { it.startsWith("$channel data ") }
        .joinToString("") { it.substringAfterLast(' ') }

    /**
     * Enables the shadowed adapter and makes address the only bonded device.
     */
    private fun bond(address: String) = BluetoothAdapter.getDefaultAdapter().let { adapter ->
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(address)))
    }

    /**
     * Builds a device with one configuration and one interface holding two endpoints. SERIAL0001
     * is its serial both in the builder and from the serial reader, which is the identifier the
     * USB tests open with.
     */
    private fun attachUsbDevice(permitted: Boolean) {
        val usbInterface = UsbInterface(0, 0, "i", 7, 1, 2).apply {
            setEndpoints(arrayOf<Parcelable>(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
        }
        val configuration = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf<Parcelable>(usbInterface)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 1305, 71, 0, 0, 0, "STAR", "mC-Print3", "1.0",
            arrayOf(configuration), "SERIAL0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "SERIAL0001" })
        // permitted decides whether the shadow USB manager grants access; the false case must fail
        // with UsbUnavailable.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
    }

    /** Prints [data] (a document when null), then reads the status after the cover opened, and closes. */
    private fun printAndReadStatus(star: StarPrinter, channel: String, data: List<Byte>? = null) = runBlocking {
        if (data == null) star.printAsync(document).await() else star.printRawDataAsync(data).await()
        // With no raw data, the expected bytes are the document's bytes, so printAsync must
        // deliver the built commands to the printer as they are.
        val sent = data?.toByteArray() ?: document.toByteArray()
        assertTrue(printed(channel), printed(channel).contains(StandInPrinter.hex(sent)))
        // The cover opens only after printing, so coverOpen true can come only from the status
        // read that follows.
        printer.command("cover open")
        assertTrue(star.statusAsync.await().coverOpen)
        star.closeAsync().await()
    }

    @Test
    fun bluetoothStarModelIsDetectedByProbing() {
        bond("00:11:62:AA:BB:CC")
        val star = open(InterfaceType.Bluetooth, "00:11:62:AA:BB:CC")
        // After open, information is non-null, and model and emulation come from probing a
        // StandInPrinter with its default settings.
        assertEquals(StarPrinterModel.mC_Print3 to StarPrinterEmulation.StarPRNT, star.information!!.model to star.information!!.emulation)
        printAndReadStatus(star, "bt")
    }

    @Test
    fun bluetoothMobileEscPosModelIsDetectedByProbing() {
        // Changing emulation and firmware before open makes the probe report SM_L200 with
        // EscPosMobile.
        printer.emulation = StandInPrinter.Emulation.EscPosMobile
        printer.firmware = "SM-L200Ver1.0"
        bond("00:11:62:AA:BB:CC")
        // Bonded as 00:11:62:AA:BB:CC but opened as 001162AABBCC, so an identifier without
        // separators matches the bonded address.
        val star = open(InterfaceType.Bluetooth, "001162AABBCC")
        assertEquals(StarPrinterModel.SM_L200 to StarPrinterEmulation.EscPosMobile, star.information!!.model to star.information!!.emulation)
        printAndReadStatus(star, "bt")
    }

    @Test
    fun usbDevicePrintsAndReportsStatus() {
        attachUsbDevice(permitted = true)
        // The raw bytes 0x41, 0x42, 0x0A must show up as 41420a among the usb data records.
        printAndReadStatus(open(InterfaceType.Usb, "SERIAL0001"), "usb", listOf(0x41, 0x42, 0x0A))
    }

    @Test
    fun usbAccessoryPrintsAndReportsStatus() {
        // The accessory's serial field is UsSrN=ABC12345, and the open below succeeds with
        // ABC12345 as the identifier.
        val accessory = UsbAccessory("STAR", "mC-Print3", null, null, null, "UsSrN=ABC12345")
        shadowOf(usbManager).setAttachedUsbAccessory(accessory)
        shadowOf(usbManager).grantPermission(accessory)
        printAndReadStatus(open(InterfaceType.Usb, "ABC12345"), "usb", listOf(0x41, 0x42, 0x0A))
    }

    @Test
    fun usbDeviceWhoseInterfaceIsHeldElsewhereIsRefusedAndLeftClosed() {
        attachUsbDevice(permitted = true)
        // With claimRefused set, the open must fail with StarIO10CommunicationException and at
        // least one refusal must be counted.
        PrinterUsbConnection.claimRefused = true
        assertThrows(StarIO10CommunicationException::class.java) { open(InterfaceType.Usb, "SERIAL0001") }
        assertTrue(PrinterUsbConnection.refusals > 0)
        // Equal counts mean every refused connection was closed afterwards.
        assertEquals(PrinterUsbConnection.refusals, PrinterUsbConnection.closedAfterRefusal)
    }

    @Test
    fun unbondedAddressBluetoothOffAndUsbWithoutPermissionAreRefused() {
        bond("00:11:62:AA:BB:CC")
        // An address other than the bonded one gives StarIO10NotFoundException even with Bluetooth
        // enabled.
        assertThrows(StarIO10NotFoundException::class.java) { open(InterfaceType.Bluetooth, "00:11:62:00:00:09") }
        // With the adapter disabled, even the bonded address fails, with errorCode
        // BluetoothUnavailable.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertEquals(StarIO10ErrorCode.BluetoothUnavailable, assertThrows(StarIO10IllegalHostDeviceStateException::class.java) {
            open(InterfaceType.Bluetooth, "00:11:62:AA:BB:CC") }.errorCode)
        attachUsbDevice(permitted = false)
        // A device attached without permission fails with UsbUnavailable, not with a not-found
        // error.
        assertEquals(StarIO10ErrorCode.UsbUnavailable, assertThrows(StarIO10IllegalHostDeviceStateException::class.java) {
            open(InterfaceType.Usb, "SERIAL0001") }.errorCode)
    }
}
