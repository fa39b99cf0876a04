/*
 * Checks how the PrinterSpec classes turn what a port reports into a printer model and emulation.
 * LAN detection reads the deviceModel and nameDetail set on a LanRawPort, USB detection reads a
 * UsbDevice's product name, and accessory detection reads a UsbAccessory's model, each through
 * performDetection(0). Bluetooth detection goes through PrinterSpecDetector, which writes probes
 * to a RawPort and classifies the replies; FakePrinter answers those probes from fixed byte lists.
 * A name with no match gives Unknown for both model and emulation.
 */
package com.starmicronics.stario10.printerspec

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.rawport.UsbAccessoryPort
import com.starmicronics.stario10.rawport.UsbRawPort
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelDetectionTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Compares model and emulation as one pair, so a failure shows both.
     */
    private fun assertDetected(model: StarPrinterModel, emulation: StarPrinterEmulation, spec: PrinterSpec) =
        assertEquals(model to emulation, spec.printerInfo.model to spec.emulation)

    @Test
    fun lanDetectionFromTheDiscoveryReply() {
        // nameDetail tells apart entries with the same deviceModel, as the two TSP143IV cases
        // below show.
        fun lan(deviceModel: String, nameDetail: String? = null) = NicPrinterSpec(LanRawPort("00116200AABB").apply {
            nicInformation = StarNicInformation(deviceModel = deviceModel, nameDetail = nameDetail)
        }).apply { performDetection(0) }
        assertDetected(StarPrinterModel.TSP100IIIW, StarPrinterEmulation.StarGraphic, lan("TSP143IIIW (STR_T-001)"))
        assertDetected(StarPrinterModel.TSP100IV, StarPrinterEmulation.StarPRNT, lan("TSP143IV (STR-001)", "TSP143IV"))
        assertDetected(StarPrinterModel.TSP100IV_SK, StarPrinterEmulation.StarPRNT, lan("TSP143IV (STR-001)", "TSP143IV SK"))
        assertDetected(StarPrinterModel.mC_Label3, StarPrinterEmulation.StarPRNT, lan("MCL32 (STR-001)"))
        assertDetected(StarPrinterModel.TSP650II, StarPrinterEmulation.StarLine, lan("TSP654 (STR_T-001)"))
        assertDetected(StarPrinterModel.BSC10, StarPrinterEmulation.EscPos, lan("BSC10 (ESP-001)"))
        // A model string with no table entry yields Unknown for both values.
        assertDetected(StarPrinterModel.Unknown, StarPrinterEmulation.Unknown, lan("TSP143 (STR_T-001)"))
    }

    @Test
    fun usbAndAccessoryDetectionFromTheProductName() {
        // The UsbDevice is built in place and assigned to the port, so detection reads productName
        // without a real USB connection.
        fun usb(productName: String) = UsbPrinterSpec(UsbRawPort("SN1", context).apply {
            device = UsbDevice.Builder("/dev/bus/usb/001/002", 1305, 3, 0, 0, 0, "STAR", productName, "1.0",
                arrayOf(), "SN1", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "SN1" })
        }, context).apply { performDetection(0) }
        assertDetected(StarPrinterModel.TSP100IIIU, StarPrinterEmulation.StarGraphic, usb("Star TSP143IIIU"))
        assertDetected(StarPrinterModel.TSP100IV, StarPrinterEmulation.StarPRNT, usb("Star TSP143IV"))
        assertDetected(StarPrinterModel.Unknown, StarPrinterEmulation.Unknown, usb("Star TSP143"))
        // The accessory path takes the model from the assigned UsbAccessory instead of a device.
        val accessory = AccessoryPrinterSpec(UsbAccessoryPort("SN1", context).apply {
            this.accessory = UsbAccessory("STAR", "mC-Print3", null, null, null, "SN1")
        }, context).apply { performDetection(0) }
        assertDetected(StarPrinterModel.mC_Print3, StarPrinterEmulation.StarPRNT, accessory)
    }

    /** Answers each probe of the detector with the bytes a printer of one kind sends. */
    private class FakePrinter(val probe1: List<Int>, val probe2: List<Int>, val firmware: String) : RawPort {
        /**
         * Reply bytes waiting to be read. writeData appends a whole reply, and the read methods
         * remove from the front.
         */
        private val pending = ArrayList<Byte>()
        override val identifier = "fake"
        override val name = "fake"
        override val interfaceType = InterfaceType.Bluetooth
        override val isConnected = true
        override fun connect(timeout: Int) {}
        override fun close() {}
        override fun clearReceiveBuffer() = pending.clear()
        override fun writeData(data: List<Byte>, timeout: Int) {
            // The reply is chosen only by the second byte of each written command.
            val reply = when (data[1].toInt()) {
                0x06 -> probe1
                0x76 -> probe2
                // For 0x23 the firmware text gets a fixed four-byte header. Every reply except the
                // two probes ends with the same two trailing bytes.
                0x23 -> listOf(0x1B, 0x23, 0x2A, 0x2C) + firmware.map { it.code } + listOf(0x0A, 0x00)
                else -> firmware.map { it.code } + listOf(0x0A, 0x00)
            }
            pending.addAll(reply.map { it.toByte() })
        }
        override fun peekBytes(size: Int) = pending.take(size)
        /**
         * Removes the returned bytes from the front. Fewer than size come back if fewer are
         * waiting.
         */
        override fun readBytes(size: Int) = peekBytes(size).also { pending.subList(0, it.size).clear() }
        override fun readBytesInRange(range: Range<Int>) =
            pending.subList(range.lower, range.upper).toList().also { pending.subList(range.lower, range.upper).clear() }
        override fun readBytesWithTimeout(size: Int, timeout: Int) =
            if (pending.size < size) throw StarIO10CommunicationException("Request timed out.") else readBytes(size)
        override fun matchesInterface(interfaceType: InterfaceType, identifier: String?) = false
    }

    @Test
    fun bluetoothDetectionByProbing() {
        // detect(1000) runs the probes and fills the detector's own spec, which assertDetected
        // then reads.
        fun detect(printer: FakePrinter) = PrinterSpecDetector(printer).apply { this.detect(1000) }
        // A nine-byte frame. Those cases answer probe1 with two of them, eighteen bytes in all.
        val starFrame = listOf(0x23, 0, 0, 0, 0, 0, 0, 0, 0)
        assertDetected(StarPrinterModel.TSP100IV, StarPrinterEmulation.StarPRNT,
            detect(FakePrinter(starFrame + starFrame, emptyList(), "TSP143IVVer2.0")))
        assertDetected(StarPrinterModel.BSC10, StarPrinterEmulation.EscPos,
            detect(FakePrinter(listOf(0x12), listOf(0x00, 0x12, 0x12, 0x12), "BSC10Ver1.0")))
        assertDetected(StarPrinterModel.SM_L200, StarPrinterEmulation.EscPosMobile,
            detect(FakePrinter(listOf(0x30), listOf(0x30, 0x30), "SM-L200Ver1.0")))
        // Same replies as the TSP100IV case, but the firmware text names no known model. The
        // emulation is Unknown as well as the model.
        assertDetected(StarPrinterModel.Unknown, StarPrinterEmulation.Unknown,
            detect(FakePrinter(starFrame + starFrame, emptyList(), "XYZVer1.0")))
    }
}
