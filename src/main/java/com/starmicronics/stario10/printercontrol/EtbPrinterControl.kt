/*
 * Runs the readiness and completion handshakes for the EscPos emulation by writing threshold and
 * response-control commands, then polling the port status until its ETB counter reaches a target
 * value. waitForPrinterReady checks for errors, enables the response control, waits for the
 * counter to read 0, then writes the threshold stop bytes and flushes. waitForCompletion stops the
 * control, restarts it and waits for the counter to read 1. Both methods share one Stopwatch-based
 * budget across all their port calls and poll every 100 ms, while sendCommandSet writes the
 * setting data with the full timeout.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.command.ConfigCommands
import com.starmicronics.stario10.command.ResponseCommands
import com.starmicronics.stario10.command.SettingCommands
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.util.Stopwatch

/**
 * Printer control for ETB printer
 * Use for EscPos
 *
 * @param port a instance of class which implements port interface
 */

internal class EtbPrinterControl(override val port: PrinterPort, override val isSpoolPrintSupported: Boolean = false, override val isStarConfigSupported: Boolean = false) : AbstractPrinterControl(port, isSpoolPrintSupported, isStarConfigSupported) {

    override fun waitForPrinterReady(timeout: Int) {
        val stopwatch = Stopwatch()

        stopwatch.start()

        val status = port.getStatus(timeout - stopwatch.elapsed().toInt())

        if (status.hasError) {
            val error = StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, status)
            Logger.of(this).log { Logger.describe(error) }
            throw error
        }
        // The threshold start bytes are placed ahead of the control start and control on bytes,
        // and all of them go out in one write.
        val command = mutableListOf<Byte>()

        command.addAll(ConfigCommands.ThresholdCommands.startBytes.toList())
        command.addAll(ResponseCommands.ControlCommands.controlStartBytes.toList())
        command.addAll(ResponseCommands.ControlCommands.controlOnBytes.toList())

        port.write(command, timeout - stopwatch.elapsed().toInt())

        try {
            // A null counter counts as not ready, so polling goes on until the counter reads 0 or
            // the budget is spent.
            while (true) {
                val status = port.readStatus(timeout - stopwatch.elapsed().toInt())

                if (status.hasError) {
                    throw StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, status)
                }

                val etbCounter = status.detailInternal.etbCounter

                if (etbCounter != null && etbCounter == 0) {
                    break
                }

                if (timeout < stopwatch.elapsed()) {
                    // The empty exception only leaves the loop, and the catch below replaces it
                    // with "Initialize failed." because the budget is already spent by then.
                    throw StarIO10Exception("")
                }
                Thread.sleep(100)
            }
        } catch (exception: StarIO10Exception) {
            // An exception caught after the budget ran out becomes "Initialize failed.", and an
            // earlier StarIO10Exception is logged and rethrown as it is.
            val error = if (timeout < stopwatch.elapsed()) StarIO10UnprintableException("Initialize failed.") else exception
            Logger.of(this).log { Logger.describe(error) }
            throw error
        }

        // Threshold stop is written only after the counter has reached 0, and a port flush follows
        // it.
        port.write(ConfigCommands.ThresholdCommands.stopBytes.toList(), timeout - stopwatch.elapsed().toInt())

        port.flush()
    }

    override fun waitForCompletion(timeout: Int) {
        val stopwatch = Stopwatch()

        stopwatch.start()

        val command = mutableListOf<Byte>()

        // Control stop comes before threshold start and control on, so the response control is
        // restarted before polling begins.
        command.addAll(ResponseCommands.ControlCommands.controlStopBytes.toList())
        command.addAll(ConfigCommands.ThresholdCommands.startBytes.toList())
        command.addAll(ResponseCommands.ControlCommands.controlOnBytes.toList())

        try {
            port.write(command, timeout - stopwatch.elapsed().toInt())
            // The first status is read before the loop, so the loop checks it first and then
            // sleeps 100 ms before each later read.
            var status = port.readStatus(timeout - stopwatch.elapsed().toInt())
            while (true) {
                if (status.hasError) {
                    throw StarIO10UnprintableException(
                        "Device has error.",
                        StarIO10ErrorCode.DeviceHasError,
                        status
                    )
                }

                val etbCounter = status.detailInternal.etbCounter

                // Completion waits for a counter of 1, whereas the readiness check waits for 0,
                // and a null counter keeps the polling going.
                if (etbCounter != null && etbCounter == 1) {
                    break
                }

                if (timeout < stopwatch.elapsed()) {
                    throw StarIO10Exception("")
                }

                Thread.sleep(100)

                status = port.readStatus(timeout - stopwatch.elapsed().toInt())
            }
        } catch (exception: Exception) {
            // Any exception caught after the budget is spent, including the empty
            // StarIO10Exception thrown on timeout, becomes PrintingTimeout, and otherwise the
            // original exception is logged and rethrown.
            if (timeout < stopwatch.elapsed()) {
                val error = StarIO10UnprintableException("Print timed out.", StarIO10ErrorCode.PrintingTimeout)
                Logger.of(this).log { Logger.describe(error) }
                throw error
            }
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    /**
     * Writes the setting data bytes in one call, passing timeout straight to the port with no
     * Stopwatch.
     */
    fun sendCommandSet(timeout: Int) {
        port.write(SettingCommands.DataCommands.dataBytes.toList(), timeout)
    }

}
