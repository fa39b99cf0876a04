/*
 * Bluetooth port for the StarLine, StarDot, StarGraphic and StarPRNT emulations. Draining asks
 * SpoolPrinterControl to drain the printer buffer. Each status request clears pending input, sends
 * the sense request and decodes the reply with a DisabledFlagParser. The raw request is the same
 * call, so it also discards unread input first.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.command.SettingCommands
import com.starmicronics.stario10.commandparser.CommandParser
import com.starmicronics.stario10.commandparser.DisabledFlagParser
import com.starmicronics.stario10.printercontrol.SpoolPrinterControl
import com.starmicronics.stario10.rawport.BluetoothPort
import com.starmicronics.stario10.util.CommandTransport

internal class BluetoothStarPrntPort(rawPort: BluetoothPort) :
    AbstractPrinterPort(rawPort) {
    override val rawPort: BluetoothPort = rawPort

    override fun sendControl(timeout: Int) {
        sendControlCommand(timeout)
    }

    private fun sendControlCommand(timeout: Int) {
        val printerControl = SpoolPrinterControl(this)
        printerControl.drainBuffer(timeout)
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        // Discards unread input so that only bytes arriving after this point reach the parser.
        flush()

        val parser: CommandParser = DisabledFlagParser()

        // The sense command is the request that CommandTransport writes before it reads the
        // status reply.
        parser.bytes = SettingCommands.SenseCommands.getSenseRequestBytes().toList()

        CommandTransport.transport(rawPort, parser, timeout)

        return parser.status
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }
}
