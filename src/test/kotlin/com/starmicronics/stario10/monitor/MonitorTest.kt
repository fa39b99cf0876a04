/*
 * Runs a LAN StarPrinter against a StandInLanPrinter process and checks what its four delegates
 * report. Each watched test must call openWatched first. That call installs delegates that append
 * a text tag per callback to one shared list, opens the printer and consumes the first poll's six
 * events. After that, heard compares new events from the index held in seen.
 * StandInLanPrinter.send changes the device state, and each test expects the matching callbacks in
 * order. Other tests cover a device that stops answering, restarting a failed StatusPoller, and no
 * polling without delegates.
 */
package com.starmicronics.stario10.monitor

import android.content.Context
import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.standin.StandInLanPrinter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job "watch the printer": the status poller and the four delegates, against the stand-in printer over LAN. */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val printer = StarPrinter(StarConnectionSettings(InterfaceType.Lan, "10.231.7.2"), context)
    /**
     * Delegate callbacks write this list while the test thread polls it, so it is a thread-safe
     * list.
     */
    private val events: MutableList<String> = CopyOnWriteArrayList()
    /**
     * Count of events already checked by heard. Only events past this index are compared.
     */
    private var seen = 0

    // mC-Label3: the model table gives it an input device and a display.
    private fun standIn() = StandInLanPrinter("--model", "MCL32 (STR-001)", "--input-device", "true", "--display", "true")

    /**
     * Polls done every 20 ms until it is true or timeoutMs passes. On timeout it returns false
     * instead of throwing, so each caller decides whether that fails.
     */
    private fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) if (System.currentTimeMillis() > deadline) return false else Thread.sleep(20)
        return true
    }

    /** Asserts that the delegates heard exactly [expected], in order, since the last call. */
    private fun heard(vararg expected: String, timeoutMs: Long = 10000) {
        // The wait result is ignored: on timeout the assertEquals below fails with the short list.
        // Extra events fail it too, because drop(seen) keeps everything after seen. Example: with
        // seen=6 and two expected tags, the list must hold exactly 8 events, with items 6 and 7
        // matching in order.
        waitUntil(timeoutMs) { events.size >= seen + expected.size }
        assertEquals(expected.toList(), events.drop(seen))
        // Advances by expected.size, which equals the events consumed whenever the assertion
        // passed.
        seen += expected.size
    }

    /** Sets the four delegates, opens the printer on [p] (input device unplugged) and waits for the first poll. */
    private fun openWatched(p: StandInLanPrinter) {
        // One helper shared by every delegate, so all callbacks land in the one ordered list.
        fun hear(event: String) { events.add(event) }
        printer.printerDelegate = object : PrinterDelegate() {
            override fun onReady() = hear("ready")
            override fun onError() = hear("error")
            override fun onPaperReady() = hear("paper ready")
            override fun onPaperNearEmpty() = hear("paper near empty")
            override fun onPaperEmpty() = hear("paper empty")
            override fun onCoverOpened() = hear("cover opened")
            override fun onCoverClosed() = hear("cover closed")
            override fun onCommunicationError(e: StarIO10Exception) = hear("printer lost")
        }
        printer.drawerDelegate = object : DrawerDelegate() {
            override fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) = hear("drawer $openCloseSignal")
            override fun onCommunicationError(e: StarIO10Exception) = hear("drawer lost")
        }
        printer.inputDeviceDelegate = object : InputDeviceDelegate() {
            override fun onConnected() = hear("input connected")
            override fun onDisconnected() = hear("input disconnected")
            override fun onDataReceived(data: List<Byte>) = hear("input data $data")
            override fun onCommunicationError(e: StarIO10Exception) = hear("input lost")
        }
        printer.displayDelegate = object : DisplayDelegate() {
            override fun onConnected() = hear("display connected")
            override fun onDisconnected() = hear("display disconnected")
            override fun onCommunicationError(e: StarIO10Exception) = hear("display lost")
        }
        // Unplugs the input device before opening, so the first poll reports "input disconnected"
        // as listed below.
        p.send("input off")
        runBlocking { printer.openAsync().await() }
        // The first poll reports each current state once. Consuming these here means later checks
        // see only changes.
        heard("ready", "paper ready", "cover closed", "drawer false", "input disconnected", "display connected")
    }

    @After
    fun close() = runBlocking { printer.closeAsync().await() }

    @Test
    fun delegatesHearWhatChanges() = standIn().use { p ->
        openWatched(p)
        // Each pair is a state command and the events it must cause, in order. The steps run in
        // sequence, so each relies on the state left by the one before. For example, "cover close"
        // after "cover open" yields ready and cover closed. Emptying the paper also reports near
        // empty after paper empty.
        listOf(
            "cover open" to listOf("error", "cover opened"),
            "cover close" to listOf("ready", "cover closed"),
            "paper empty" to listOf("error", "paper empty", "paper near empty"),
            "paper ok" to listOf("ready", "paper ready"),
            "drawer open" to listOf("drawer true"),
            "drawer close" to listOf("drawer false"),
            "input on" to listOf("input connected"),
            "input 0a0b" to listOf("input data [10, 11]"),
            "display off" to listOf("display disconnected"),
            "display on" to listOf("display connected"),
        ).forEach { (command, expected) -> p.send(command); heard(*expected.toTypedArray()) }
    }

    @Test
    fun aPrinterThatStopsAnsweringTellsEveryDelegateAndClosesItself() {
        // use stops the device process as soon as the open is checked, so the printer stops
        // answering while still open.
        standIn().use { p -> openWatched(p) }
        // Every delegate must get its onCommunicationError, printer first. The longer timeout
        // gives the lost connection time to be noticed.
        heard("printer lost", "drawer lost", "input lost", "display lost", timeoutMs = 30000)
        // The printer must close itself after the failures. statusAsync is retried until it fails
        // with StarIO10InvalidOperationException, which the test takes as closed.
        assertTrue("the printer stayed open", waitUntil {
            runCatching { runBlocking { printer.statusAsync.await() } }.exceptionOrNull() is StarIO10InvalidOperationException
        })
    }

    @Test
    fun aPollerWhoseLoopFailedStartsAgain() {
        // A StatusPoller with a fresh Mutex and no printer behind it.
        val poller = StatusPoller(Mutex())
        poller.startPolling() // no port: the loop fails at once
        // Gives the failed loop time to end. The test passes as long as the second start and the
        // stop return without throwing.
        Thread.sleep(200)
        poller.startPolling()
        poller.stopPolling()
    }

    @Test
    fun withoutDelegatesNothingPolls() = standIn().use { p ->
        runBlocking { printer.openAsync().await() }
        p.send("cover open") // a mark in the records after everything the open sent
        // Index of the first record after the mark. Anything recorded later could only come from
        // polling.
        val from = p.records.size
        Thread.sleep(1500) // three poll periods
        // No delegate is set, so the device must receive nothing during the wait.
        assertEquals(listOf<String>(), p.records.drop(from))
    }
}
