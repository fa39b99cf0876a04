/*
 * Talks to a USB accessory port. requestStatus flushes, sends a sense request through
 * CommandTransport with a DisabledFlagParser and returns the parsed status; raw status is the same
 * call.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.command.SettingCommands.SenseCommands
import com.starmicronics.stario10.commandparser.DisabledFlagParser
import com.starmicronics.stario10.rawport.UsbAccessoryPort
import com.starmicronics.stario10.util.CommandTransport

internal open class SimpleStatusPort(rawPort: UsbAccessoryPort) : AbstractPrinterPort(rawPort) {
    override val rawPort: UsbAccessoryPort = rawPort

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        flush()

        val parser = DisabledFlagParser()

        parser.bytes = SenseCommands.getSenseRequestBytes().toList()

        CommandTransport.transport(rawPort, parser, timeout)

        return parser.status
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }

    /**
     * Unlike DirectStatusPort, this sends no spool drain, so sendControl has no effect on the
     * printer.
     */
    override fun sendControl(timeout: Int) {
        // Do nothing.
    }
}
