/*
 * Tests that opening with autoSwitchInterface stores the printer's LAN MAC, Bluetooth address and
 * USB serial. It also tests that a later open with the same LAN settings reaches the printer over
 * Bluetooth once the LAN side has gone. One StandInPrinter carries all three identifiers, and a
 * StandInLanPrinter with the same identifiers answers over LAN only while its use block runs. A
 * third case checks that JsonWriter output parses back with JsonParser to the same nested maps and
 * lists, bracketed text, booleans and empty lists, with numbers read back as doubles.
 */
package com.starmicronics.stario10.bluetoothusb

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.autoswitchinterface.ConnectionIdentifierStore
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.standin.StandInLanPrinter
import com.starmicronics.stario10.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.starxpandcommand.json.JsonWriter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.printer.StandInPrinter

/** StarConnectionSettings(..., autoSwitchInterface = true): identifiers stored at open, used to reach another interface. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterBluetoothDevice::class])
class AutoSwitchInterfaceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val lanMac = "00:11:62:12:34:56"
    private val bluetooth = "00:11:62:65:43:21"
    /**
     * The assignment to attached happens at construction, before any test body runs.
     */
    private val printer = StandInPrinter().apply { mac = lanMac; bluetoothAddress = bluetooth; usbSerial = "SN123456" }
        .also { attached = it }

    /**
     * Looks up the stored entry for the identifier and returns MAC, Bluetooth address and USB
     * serial in that order, or null when nothing is stored.
     */
    private fun stored(identifier: String) = ConnectionIdentifierStore.findIdentifier(
        StarConnectionIdentifier().apply { specifiedIdentifier = identifier }, context)
        ?.let { listOf(it.macAddress, it.bluetoothAddress, it.usbSerialNumber) }

    /**
     * Enables the shadowed Bluetooth adapter and makes the printer's Bluetooth address the only
     * bonded device.
     */
    private fun bondPrinter() = BluetoothAdapter.getDefaultAdapter().let { adapter ->
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(bluetooth)))
    }

    @Test
    fun storedIdentifiersReachTheSamePrinterOverBluetoothOnceTheLanPrinterIsGone() = runBlocking<Unit> {
        val settings = StarConnectionSettings(InterfaceType.Lan, lanMac, autoSwitchInterface = true)
        // use closes the LAN printer when the block ends, so the second open below cannot reach it
        // over LAN.
        StandInLanPrinter("--model", "MCP31 (STR-001)", "--mac", lanMac, "--bluetooth", bluetooth, "--usb-serial", "SN123456").use {
            StarPrinter(settings, context).apply { openAsync().await(); closeAsync().await() }
        }
        // Addresses are stored without separators, so 00:11:62:12:34:56 comes back as
        // 001162123456.
        assertEquals(listOf("001162123456", "001162654321", "SN123456"), stored(lanMac))

        bondPrinter()
        // Same LAN settings as the first open; the print below passes only if its bytes arrive on
        // the Bluetooth channel.
        val star = StarPrinter(settings, context).apply { openAsync().await() }
        star.printRawDataAsync(listOf(0x41, 0x0A)).await()
        star.closeAsync().await()
        // The raw bytes 0x41, 0x0A are recorded as hex 410a; on failure, the assertion message
        // prints every record.
        assertTrue(printer.records.toString(), printer.records.contains("bt data 410a"))
    }

    @Test
    fun withoutAStoredEntryTheOpenUsesTheInterfaceGiven() = runBlocking<Unit> {
        bondPrinter()
        // Opens straight over Bluetooth with autoSwitchInterface on; the assertion below shows
        // that this open wrote all three identifiers, findable by the Bluetooth address.
        StarPrinter(StarConnectionSettings(InterfaceType.Bluetooth, bluetooth, autoSwitchInterface = true), context)
            .apply { openAsync().await(); closeAsync().await() }
        assertEquals(listOf("001162123456", "001162654321", "SN123456"), stored(bluetooth))
    }

    @Test
    fun theStoreFormatReadsBackNestedValuesBracketsInTextBooleansAndEmptyLists() {
        val written = mapOf("a" to listOf(listOf(1), mapOf("k" to "x")), "s" to "a[b]", "b" to mapOf("c" to listOf(2)),
            "d" to listOf(3), "t" to true, "e" to listOf<Int>())
        // Parsed JSON numbers are Doubles, so 1, 2 and 3 are expected as 1.0, 2.0 and 3.0, and the
        // written empty Int list equals an empty List<Any>.
        val expected = mapOf("a" to listOf(listOf(1.0), mapOf("k" to "x")), "s" to "a[b]", "b" to mapOf("c" to listOf(2.0)),
            "d" to listOf(3.0), "t" to true, "e" to listOf<Any>())
        assertEquals(expected, JsonParser().parse(JsonWriter().toJson(written)))
    }
}
