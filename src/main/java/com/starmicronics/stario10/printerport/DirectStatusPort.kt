/*
 * Talks to a USB printer over one connection. requestStatus flushes, passes a sense request to
 * CommandTransport through a DisabledFlagParser and returns the status that parser holds; raw
 * status is the same call. sendControl drains the printer's spool buffer through
 * SpoolPrinterControl, using this port.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.command.SettingCommands.SenseCommands
import com.starmicronics.stario10.commandparser.DisabledFlagParser
import com.starmicronics.stario10.printercontrol.SpoolPrinterControl
import com.starmicronics.stario10.rawport.UsbRawPort
import com.starmicronics.stario10.util.CommandTransport

internal open class DirectStatusPort(rawPort: UsbRawPort) : AbstractPrinterPort(rawPort) {
    override val rawPort: UsbRawPort = rawPort

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        flush()

        val parser = DisabledFlagParser()

        parser.bytes = SenseCommands.getSenseRequestBytes().toList()

        // One timeout covers the whole exchange, with no stopwatch to split it.
        CommandTransport.transport(rawPort, parser, timeout)

        return parser.status
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }

    override fun sendControl(timeout: Int) {
        sendResetCommand(timeout)
    }

    private fun sendResetCommand(timeout: Int) {
        SpoolPrinterControl(this).drainBuffer(timeout)
    }
}
