/*
 * Runs as a Robolectric test that discovers LAN printers for 3000 milliseconds, keeps one entry
 * per connection identifier, and opens the first printer found. It then builds a StarXpand
 * document with centred and left-aligned text and a partial cut, prints it, reads the status and
 * closes the printer. Discovery callbacks fill a shared list under a lock. A latch holds the test
 * until onDiscoveryFinished fires, so the list is read only after discovery has ended. If no
 * printer is found, it prints a message and returns without opening anything.
 */
package example

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarDeviceDiscoveryManagerFactory
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.starxpandcommand.DocumentBuilder
import com.starmicronics.stario10.starxpandcommand.PrinterBuilder
import com.starmicronics.stario10.starxpandcommand.StarXpandCommandBuilder
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

/**
 * Plays the app's part: finds LAN printers, opens the first one, prints a small receipt, reads the status and closes.
 * Robolectric is the Android host; example/run.sh starts it against the stand-in printer.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptExample {
    @Test
    fun printReceipt() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val found = mutableListOf<StarPrinter>()
        // Counted down only by onDiscoveryFinished; await below blocks the runBlocking thread
        // until then.
        val finished = CountDownLatch(1)
        val manager = StarDeviceDiscoveryManagerFactory.create(listOf(InterfaceType.Lan), context)
        manager.discoveryTime = 3000
        manager.callback = object : StarDeviceDiscoveryManager.Callback {
            override fun onPrinterFound(printer: StarPrinter) {
                // Each discovery pass reports the printers again; the first report of each is kept.
                synchronized(found) {
                    // The check and the add run under one lock, so two concurrent reports of the
                    // same identifier cannot both pass the check.
                    if (found.any { it.connectionSettings.identifier == printer.connectionSettings.identifier }) return
                    println("Found: ${printer.connectionSettings.identifier} ${printer.information?.model}")
                    found.add(printer)
                }
            }

            override fun onDiscoveryFinished() = finished.countDown()
        }
        manager.startDiscovery()
        finished.await()

        // return@runBlocking ends the coroutine early, with println's Unit as the block's result.
        val printer = found.firstOrNull() ?: return@runBlocking println("No printer found.")
        // information is nullable, so the log line shows null for any field that is absent.
        printer.openAsync().await()
        println("Opened: model ${printer.information?.model}, emulation ${printer.information?.emulation}")

        val receipt = StarXpandCommandBuilder().addDocument(DocumentBuilder().addPrinter(PrinterBuilder()
            .styleAlignment(Alignment.Center)
            .actionPrintText("Stand-in Store\n")
            .styleAlignment(Alignment.Left)
            .actionPrintText("Coffee       3.50\nTotal        3.50\n")
            .actionCut(CutType.Partial)))
        // getCommands turns the built document into the command payload that printAsync sends.
        printer.printAsync(receipt.getCommands()).await()
        println("Printed the receipt.")

        val status = printer.statusAsync.await()
        println("Status: hasError ${status.hasError}, coverOpen ${status.coverOpen}, paperEmpty ${status.paperEmpty}")

        // Closing comes last, after the status read, because statusAsync needs the connection that
        // openAsync opened.
        printer.closeAsync().await()
        println("Closed.")
    }
}
