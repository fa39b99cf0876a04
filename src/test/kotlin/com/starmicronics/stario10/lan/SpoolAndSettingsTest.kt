package com.starmicronics.stario10.lan

import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.standin.StandInLanPrinter
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.printer.StandInPrinter

/** Spooled printing and printer settings of a spool model (mC-Label3) over LAN, against the stand-in printer. */
@RunWith(RobolectricTestRunner::class)
class SpoolAndSettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val spoolModel = arrayOf("--model", "MCL32 (STR-001)", "--spooler", "true", "--settings", "true")

    private val printers = mutableListOf<StarPrinter>()

    private fun open() = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "10.231.7.2"), context)
        .also { printers.add(it) }.apply { openAsync().get() }

    private fun <T> Deferred<T>.get(): T = runBlocking { await() }

    /** A port left open would be in use for the tests that follow (the port registry is process-wide). */
    @After
    fun closePrinters() = printers.forEach { it.closeAsync().get() }

    @Test
    fun spooledJobsComeBackWithTheirSettingsAndHostInformation(): Unit = StandInLanPrinter(*spoolModel).use { p ->
        val printer = open()
        val document = StarXpandCommandBuilder().addDocument(DocumentBuilder().addPrinter(PrinterBuilder().actionPrintText("spooled\n"))).getCommands()
        // Each spooled print returns a new job id, which later calls use to look the job up.
        val first = printer.printAsync(document, StarSpoolJobSettings(true, 30, "first")).get()
        val second = printer.printAsync(document, StarSpoolJobSettings(false, 0, "second")).get()
        assertNotEquals(first, second)
        p.await { it == "9100 job $first ${StandInPrinter.hex(document.toByteArray())}" }

        val status = printer.getSpoolJobStatusAsync(first).get()
        assertEquals(listOf(first, true, 30, "first", SpoolJobReceivedInterface.Lan),
            status.run { listOf(jobId, jobSettings.isRetryEnabled, jobSettings.timeout, jobSettings.note, jobReceivedInterface) })
        assertEquals(listOf(context.packageName, Build.MODEL, "Android${Build.VERSION.RELEASE}", "10.231.7.1"),
            status.run { listOf(appInfo, hostModel, hostOS, hostIpAddress) })
        // The list returns both jobs in the order they were sent, each with its note.
        assertEquals(listOf(first to "first", second to "second"),
            printer.getSpoolJobStatusListAsync(10).get().map { it.jobId to it.jobSettings.note })

        // An id beyond both jobs is refused with SpoolerJobIdNotExists as the error code.
        val unknownJob = assertThrows(StarIO10ArgumentException::class.java) { printer.getSpoolJobStatusAsync(second + 100).get() }
        assertEquals(StarIO10ErrorCode.SpoolerJobIdNotExists, unknownJob.errorCode)
        // The printer is closed before the model changes, so the next open reads the new model,
        // which has no spooler; spooled printing then fails as unsupported.
        printer.closeAsync().get()
        p.send("set model MCP31 (STR-001)")
        val withoutSpooler = open()
        assertThrows(StarIO10UnsupportedModelException::class.java) {
            withoutSpooler.printAsync(document, StarSpoolJobSettings(false, 0, "")).get()
        }
    }

    @Test
    fun settingsAreReadWithThePasswordWrittenAndReadBack() =
        StandInLanPrinter(*spoolModel, "--password", "secret", "--settings-text", "{\"a\":1}").use {
            val printer = open()
            // The password from --password unlocks the settings text from --settings-text.
            assertEquals("{\"a\":1}", printer.getStarConfigurationAsync("secret").get())
            // The printer refuses a wrong password with 30 01 0A, which the reading parser does not accept.
            assertThrows(StarIO10BadResponseException::class.java) { printer.getStarConfigurationAsync("wrong").get() }

            // Writing reports Applied, and the new text is read back with the same password.
            assertEquals(StarConfigurationSetResult.Applied, printer.setStarConfigurationAsync("{\"b\":2}").get())
            assertEquals("{\"b\":2}", printer.getStarConfigurationAsync("secret").get())
            // Text that is not JSON is rejected as an argument error.
            assertThrows(StarIO10ArgumentException::class.java) { printer.setStarConfigurationAsync("not json").get() }
            assertEquals("{\"a\":1}", printer.defaultStarConfigurationAsync.get())
        }
}
