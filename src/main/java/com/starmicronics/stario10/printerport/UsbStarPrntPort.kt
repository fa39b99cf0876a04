/*
 * USB port for Star emulations on polling models, where status is never requested but taken from
 * whatever the printer has already sent. pollStatus drains incoming bytes and keeps the latest
 * status that parses. requestStatus retries it until a status appears or the budget ends, and
 * flush reuses it to empty pending input.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.commandparser.CommandParser
import com.starmicronics.stario10.commandparser.DisabledFlagParser
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printercontrol.SpoolPrinterControl
import com.starmicronics.stario10.rawport.UsbRawPort
import com.starmicronics.stario10.util.Stopwatch

/**
 * Keeps the inherited RawPort type, since nothing here uses USB-specific members.
 */
internal class UsbStarPrntPort(rawPort: UsbRawPort) :
    AbstractPrinterPort(rawPort) {
    override fun sendControl(timeout: Int) {
        sendControlCommand(timeout)
    }

    private fun sendControlCommand(timeout: Int) {
        val printerControl = SpoolPrinterControl(this)
        printerControl.flushPrinter(timeout)
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        val sw = Stopwatch()
        sw.start()

        var status = pollStatus()

        // Retries every 10 ms; pollStatus returns null when none of its reads parsed a full
        // status.
        while (status == null && timeout > sw.elapsed()) {
            Thread.sleep(10)

            status = pollStatus()
        }

        if (status != null) {
            return status
        } else {
            val exception =
                StarIO10CommunicationException("Request timed out.")

            Logger.of(this).log { Logger.describe(exception) }

            throw exception
        }
    }

    /**
     * Flushing drains pending status bytes instead of clearing the receive buffer as the base class does.
     */
    override fun flush() {
        pollStatus()
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }

    /**
     * Each read is parsed on its own with a new parser, and result keeps the last status that
     * parsed. For example, a 20-byte read that parses fully gives one status; fewer than two have
     * been seen, so it reads again, and an empty next read ends the loop and returns that first
     * status.
     */
    private fun pollStatus(): StarPrinterStatus? {
        var result: StarPrinterStatus? = null
        var resultCount = 0
        var received: List<Byte> = listOf()
        var advancedCount = 0

        while (true) {
            val parser: CommandParser =
                DisabledFlagParser()

            received = readBytes(1024)
            val state = parser.parse(received, received.count())

            advancedCount = state.range.upper - state.range.lower

            if (state.status == ParseState.Success) {
                resultCount++
                result = parser.status
            }

            // Keep reading while data arrives, until a read is fully parsed after at least two statuses.
            if (!(!received.isEmpty() && (advancedCount != received.count() || 2 > resultCount))) {
                break;
            }
        }

        return result
    }
}
