/*
 * Runs the printer-ready and print-completion handshakes for the EscPosMobile emulation by writing
 * configuration flag commands to the port and checking a one-byte reply. Each method starts a
 * Stopwatch and gives each port call only the part of timeout not yet used, so a single budget
 * covers the whole exchange. waitForPrinterReady checks the status first, then sends flag-on
 * followed by flag-off, requires an accepted reply byte and finally sends flag-on again.
 * waitForCompletion sends flag-off, validates the reply and checks the status last.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.command.ConfigCommands
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.util.Stopwatch

/**
 * Printer control for ESCPOS Mobile Printers
 * Use for EscPosMobile emulation
 *
 * @param port a instance of class which implements port interface
 */

internal class AckPrinterControl(override val port: PrinterPort, override val isSpoolPrintSupported: Boolean = false, override val isStarConfigSupported: Boolean = false) : AbstractPrinterControl(port, isSpoolPrintSupported, isStarConfigSupported) {

    override fun waitForPrinterReady(timeout: Int) {
        val stopwatch = Stopwatch()

        stopwatch.start()

        // Each port call receives timeout minus the elapsed time, so with a timeout of 5000 and
        // 1200 already used the call gets 3800.
        val readStatus = port.getStatus(timeout - stopwatch.elapsed().toInt())

        // An error status stops the handshake before any command bytes are written.
        if (readStatus.hasError) {
            val error = StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, readStatus)
            Logger.of(this).log { Logger.describe(error) }
            throw error
        }

        val flagOn = ConfigCommands.FlagCommands.flagOnBytes.toList()
        val flagOff = ConfigCommands.FlagCommands.flagOffBytes.toList()
        // Flag-on and flag-off go out in a single write, and the code then reads back one byte for
        // the pair.
        val commands = mutableListOf<Byte>().apply {
            addAll(flagOn)
            addAll(flagOff)
        }

        port.write(commands, timeout - stopwatch.elapsed().toInt())

        val bytes = port.readBytesWithTimeout(1, timeout - stopwatch.elapsed().toInt())
        val bytePrinterFlagOn = '\u0026'.toByte()
        val bytePrinterFlagOff = '\u0027'.toByte()

        // Only the two accepted byte values count as a valid reply, and any other byte raises
        // StarIO10BadResponseException.
        if (bytes[0] != bytePrinterFlagOn && bytes[0] != bytePrinterFlagOff) {
            val error = StarIO10BadResponseException("Bad response from device.")
            Logger.of(this).log { Logger.describe(error) }
            throw error
        }

        // Flag-on is written once more after the valid reply, so it is the last flag command sent
        // before the method returns.
        port.write(flagOn, timeout - stopwatch.elapsed().toInt())
    }

    override fun waitForCompletion(timeout: Int) {
        val stopwatch = Stopwatch()

        stopwatch.start()

        val response = try {
            port.write(ConfigCommands.FlagCommands.flagOffBytes.toList(), timeout - stopwatch.elapsed().toInt())

            port.readBytesWithTimeout(1, timeout - stopwatch.elapsed().toInt())
        } catch (exception: Exception) {
            // A failure after the budget has run out is reported as PrintingTimeout, while an
            // earlier failure is logged and rethrown unchanged.
            if (timeout < stopwatch.elapsed()) {
                val error = StarIO10UnprintableException("Print timed out.", StarIO10ErrorCode.PrintingTimeout)
                Logger.of(this).log { Logger.describe(error) }
                throw error
            } else {
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }
        }

        val bytePrinterFlagOn = '\u0026'.toByte()
        val bytePrinterFlagOff = '\u0027'.toByte()
        if (response[0] != bytePrinterFlagOn && response[0] != bytePrinterFlagOff) {
            val error = StarIO10BadResponseException("Bad response from device.")
            Logger.of(this).log { Logger.describe(error) }
            throw error
        }

        // The status is checked only after the reply byte has been validated.
        val readStatus = port.getStatus(timeout - stopwatch.elapsed().toInt())

        if (readStatus.hasError) {
            val error = StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, readStatus)
            Logger.of(this).log { Logger.describe(error) }
            throw error
        }
    }

}
