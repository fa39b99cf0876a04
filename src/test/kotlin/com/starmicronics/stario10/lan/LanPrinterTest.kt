package com.starmicronics.stario10.lan

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.standin.StandInLanPrinter
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.StandInPrinter

/** StarPrinter over LAN against the stand-in printer (10.231.7.2, MAC 00:11:62:AA:BB:CC). */
@RunWith(RobolectricTestRunner::class)
class LanPrinterTest {
    private val printers = mutableListOf<StarPrinter>()

    private fun printer(identifier: String = "10.231.7.2") =
        StarPrinter(StarConnectionSettings(InterfaceType.Lan, identifier), RuntimeEnvironment.getApplication()).also { printers.add(it) }

    /**
     * Blocks the test thread on the library's coroutine results, so every call below has finished
     * when it returns.
     */
    private fun <T> Deferred<T>.get(): T = runBlocking { await() }

    private val document = StarXpandCommandBuilder().addDocument(DocumentBuilder()
        .addPrinter(PrinterBuilder().actionPrintText("Hello\n").actionCut(CutType.Partial))).getCommands()

    /** A port left open would be in use for the tests that follow (the port registry is process-wide). */
    @After
    fun closePrinters() = printers.forEach { it.closeAsync().get() }

    /** Prints [data] and checks the stand-in received exactly it, after [before] and before [after]. */
    private fun StandInLanPrinter.assertPrinted(data: ByteArray, before: String, after: String, print: () -> Unit) {
        // Only the records added during print() are looked at.
        val from = records.size
        print()
        val got = records.drop(from).filter { it.startsWith("9100 ") }
        // Each data record ends with its bytes in hex. The pieces are joined and decoded before
        // the comparison, so the data may arrive split over several records.
        assertArrayEquals(data, StandInPrinter.unhex(got.filter { it.startsWith("9100 data ") }.joinToString("") { it.substringAfterLast(' ') }))
        val at = got.indexOfFirst { it.startsWith("9100 data ") }
        // With no data record, at is -1, the range 0 until -1 is empty and the check fails; the
        // record list serves as the failure message.
        assertTrue(got.toString(), got.indexOf("9100 cmd $before") in 0 until at && got.indexOf("9100 cmd $after") > at)
    }

    @Test
    fun starModelOpensPrintsReportsStatusAndReopens(): Unit = StandInLanPrinter("--model", "MCP31 (STR-001)").use { p ->
        val printer = printer()
        printer.openAsync().get()
        assertEquals(StarPrinterModel.mC_Print3, printer.information!!.model)
        assertEquals(StarPrinterEmulation.StarPRNT, printer.information!!.emulation)

        // The ETB handshake: the counter is cleared before the data and an ETB follows it.
        p.assertPrinted(document.toByteArray(), "1b1e4500", "17") { printer.printAsync(document).get() }
        p.assertPrinted("AB".toByteArray(), "1b1e4500", "17") { printer.printRawDataAsync("AB".toByteArray().toList()).get() }

        p.send("cover open")
        p.send("paper empty")
        printer.statusAsync.get().let { assertTrue(it.hasError && it.coverOpen && it.paperEmpty) }

        printer.closeAsync().get()
        printer.openAsync().get()
        printer.closeAsync().get()
        val byMac = printer("00:11:62:AA:BB:CC")
        byMac.openAsync().get()
        assertEquals(StarPrinterModel.mC_Print3, byMac.information!!.model)
    }

    @Test
    fun escPosModelPrintsInsideItsEtbHandshakeAndReportsStatus() =
        StandInLanPrinter("--model", "BSC10 (ESP-001)", "--emulation", "EscPos").use { p ->
            val printer = printer()
            printer.openAsync().get()
            assertEquals(StarPrinterModel.BSC10, printer.information!!.model)
            assertEquals(StarPrinterEmulation.EscPos, printer.information!!.emulation)
            // For ESC/POS the data is bracketed by two different 1b1d03 commands, in place of the
            // Star counter clear and ETB.
            p.assertPrinted(document.toByteArray(), "1b1d03020000", "1b1d03010000") { printer.printAsync(document).get() }
            p.assertPrinted("AB".toByteArray(), "1b1d03020000", "1b1d03010000") {
                printer.printRawDataAsync("AB".toByteArray().toList()).get()
            }
            p.send("cover open")
            p.send("paper empty")
            printer.statusAsync.get().let { assertTrue(it.hasError && it.coverOpen && it.paperEmpty) }
        }

    @Test
    fun openErrorsAreTheLibrarysOwn(): Unit = StandInLanPrinter().use { p ->
        val printer = printer()
        // Status before open and a second open of an open printer are both invalid operations.
        // Another StarPrinter for the same address gets an in-use error.
        assertThrows(StarIO10InvalidOperationException::class.java) { printer.statusAsync.get() }
        printer.openAsync().get()
        assertThrows(StarIO10InvalidOperationException::class.java) { printer.openAsync().get() }
        assertThrows(StarIO10InUseException::class.java) { printer().openAsync().get() }
        printer.closeAsync().get()

        // An unknown MAC gives up after the 1000 ms open timeout with a not-found error.
        val unknown = printer("00:11:62:00:00:09").apply { openTimeout = 1000 }
        assertThrows(StarIO10NotFoundException::class.java) { unknown.openAsync().get() }
        p.send("set model ABC10 (STR-001)")
        assertThrows(StarIO10UnsupportedModelException::class.java) { printer().openAsync().get() }
    }
}
