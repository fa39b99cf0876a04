/*
 * Runs a background loop that polls every half second while holding a shared mutex. Each cycle
 * reads printer status if any monitor wants it and writes all monitors' request bytes in one
 * batch. It then feeds the growing reply to every monitor until all are done or the ten-second
 * budget runs out. Monitors are rebuilt through MonitorFactory whenever the model or a delegate
 * changes. A StarIO10Exception during a poll is reported to every delegate and to the error
 * handler, and then polling stops. The port must be set before the loop runs, because runLoop
 * throws without it.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.PollingService
import com.starmicronics.stario10.util.Stopwatch
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

/**
 * The lock is taken around each poll in runLoop. Anything else holding the same Mutex waits for a
 * poll cycle to finish, or delays the next one.
 */
internal class StatusPoller(private val pollMutex: Mutex) : PollingService() {
    var port: PrinterPort? = null

    /**
     * A null monitor means that device is not polled, because monitors drops nulls.
     */
    private var printerMonitor: StatusMonitor? = null
    private var drawerMonitor: StatusMonitor? = null
    private var inputMonitor: StatusMonitor? = null
    private var displayMonitor: StatusMonitor? = null

    var model = StarPrinterModel.Unknown
        set(value) {
            field = value

            // Changing the model rebuilds all four monitors, so each delegate gets the monitor the
            // factory returns for the new model.
            printerMonitor = MonitorFactory.createPrinterMonitor(printerDelegate, value)
            drawerMonitor = MonitorFactory.createDrawerMonitor(drawerDelegate, value)
            inputMonitor = MonitorFactory.createInputDeviceMonitor(inputDeviceDelegate, value)
            displayMonitor = MonitorFactory.createDisplayMonitor(displayDelegate, value)
        }

    var printerDelegate: PrinterDelegate? = null
        set(value) {
            field = value
            // Replaces only the printer monitor, and the previous instance is no longer polled.
            // The other delegate setters do the same for their own monitor.
            printerMonitor = MonitorFactory.createPrinterMonitor(value, model)
        }

    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            drawerMonitor = MonitorFactory.createDrawerMonitor(value, model)
        }

    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            inputMonitor = MonitorFactory.createInputDeviceMonitor(value, model)
        }

    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            displayMonitor = MonitorFactory.createDisplayMonitor(value, model)
        }

    var errorHandler: CommunicationErrorHandler? = null

    /**
     * Built fresh on each read in a fixed order: printer, drawer, input device, display. That
     * order sets both the order of status updates and the order of bytes in the batched write.
     */
    private val monitors: List<StatusMonitor>
        get() {
            return listOfNotNull(printerMonitor, drawerMonitor, inputMonitor, displayMonitor)
        }

    private fun pollDevices(port: PrinterPort, timeout: Int) {
        val stopwatch = Stopwatch()

        stopwatch.start()

        // Snapshot taken once, so a setter that replaces a monitor mid-poll does not change the
        // list being walked.
        val monitors = monitors

        // With no monitors there is no port traffic at all, not even a flush.
        if (monitors.isEmpty()) {
            return
        }

        var hasStatusRequest = false
        val data = mutableListOf<Byte>()

        // A single enabled monitor is enough to trigger the status read for all of them.
        monitors.forEach { monitor ->
            hasStatusRequest = hasStatusRequest or monitor.isEnabled
            data.addAll(monitor.data)
        }

        try {
            port.flush()

            if (hasStatusRequest) {
                // Each port call gets only what is left of the overall budget. For example, 10000
                // ms with 300 ms already spent leaves 9700 ms for getStatus.
                val elapsedTime = stopwatch.elapsed().toInt()
                val status = port.getStatus(timeout - elapsedTime)

                for (monitor in monitors) {
                    if (!isRunning) { // Cancel
                        return
                    }

                    if (isLooping) { // Cancel job
                        return
                    }

                    // Every monitor sees the same status, including monitors whose updateStatus
                    // does nothing.
                    monitor.updateStatus(status)
                }
            }

            if (data.isNotEmpty()) {
                port.write(data, timeout - stopwatch.elapsed().toInt())

                val response = mutableListOf<Byte>()
                // Monitors still waiting for their reply. Each one is removed once acceptResponse
                // returns true.
                val monitorList = monitors.toMutableList()

                do {
                    // Bytes accumulate across reads and are never cleared, so each monitor
                    // receives the whole reply so far on every pass.
                    response.addAll(port.readBytes(1024))

                    // Iterates over an array copy, so removing from monitorList inside the loop
                    // does not disturb the iteration.
                    for (monitor in monitorList.toTypedArray()) {
                        if (!isRunning) { // Cancel
                            return
                        }

                        if (isLooping) { // Cancel job
                            return
                        }

                        val done = monitor.acceptResponse(response)

                        if (done) {
                            monitorList.remove(monitor)
                        }
                    }

                    // Otherwise another read follows while elapsed time has not passed the
                    // timeout. Monitors still unfinished at that point are left without their
                    // reply.
                    if (monitorList.size == 0) { // All responses have been received
                        break
                    }
                } while (timeout >= stopwatch.elapsed()) // Timeout
            }
        } catch (error: StarIO10Exception) {
            // Only StarIO10Exception is caught. Each delegate is told in monitor order, then the
            // general error handler, and then polling stops. Other exceptions propagate out of
            // pollDevices.
            notifyPrinterError(error)
            notifyDrawerError(error)
            notifyInputError(error)
            notifyDisplayError(error)
            errorHandler?.onCommunicationError(error)
            stop()
        }
    }

    private fun notifyPrinterError(error: StarIO10Exception) {
        // As in the other notify methods, the log line is written only when a delegate exists to
        // receive the error.
        if (printerDelegate != null) {
            Logger.of(this).log(PrinterErrorLog)
        }

        printerDelegate?.onCommunicationError(error)
    }

    private object PrinterErrorLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }

    private fun notifyDrawerError(error: StarIO10Exception) {
        if (drawerDelegate != null) {
            Logger.of(this).log(DrawerErrorLog)
        }

        drawerDelegate?.onCommunicationError(error)
    }

    private object DrawerErrorLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }

    private fun notifyInputError(error: StarIO10Exception) {
        if (inputDeviceDelegate != null) {
            Logger.of(this).log(InputErrorLog)
        }

        inputDeviceDelegate?.onCommunicationError(error)
    }

    private object InputErrorLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }

    private fun notifyDisplayError(error: StarIO10Exception) {
        if (displayDelegate != null) {
            Logger.of(this).log(DisplayErrorLog)
        }

        displayDelegate?.onCommunicationError(error)
    }

    private object DisplayErrorLog : () -> String {
        override fun invoke(): String {
            return Logger.formatArguments()
        }
    }

    /**
     * No setup is needed before the loop starts.
     */
    override fun prepare() {}

    override suspend fun runLoop(cancellationToken: CancellationToken) {
        // Read once, so assigning a new port while the loop runs has no effect until runLoop is
        // entered again.
        val port = port ?: throw IllegalStateException()

        val timeout = 10000 // 10 seconds

        while (true) {
            if (cancellationToken.isCancelled()) { // Cancel
                return
            }

            // The lock is held for the whole poll, including a reply wait of up to ten seconds. It
            // is released before the pause, so other holders can get in between cycles.
            pollMutex.lock()

            try {
                // A close that ran while this loop waited for the mutex has already cancelled it.
                if (cancellationToken.isCancelled()) return
                pollDevices(port, timeout)
            } finally {
                pollMutex.unlock()
            }

            // Half-second pause between cycles, taken outside the lock.
            delay(500)
        }
    }

    fun startPolling() {
        super.start()
    }

    fun stopPolling() {
        super.stop()
    }
}
