/*
 * USB port for the EscPos emulation, matching the Bluetooth EscPos port. Draining sends the ETB
 * command set through EtbPrinterControl, and status replies go through a CompositeParser.
 * getStatus clears pending input before asking, while readStatus parses without clearing it.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.commandparser.CompositeParser
import com.starmicronics.stario10.printercontrol.EtbPrinterControl
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.rawport.UsbRawPort
import com.starmicronics.stario10.util.CommandTransport

internal class UsbEscPosPort(rawPort: UsbRawPort) :
    AbstractPrinterPort(rawPort) {
    override val rawPort: UsbRawPort = rawPort

    override fun sendControl(timeout: Int) {
        sendControlCommand(timeout)
    }

    /**
     * A fresh CompositeParser is made per call, so no parse state carries over between status
     * requests.
     */
    private fun parseStatus(port: RawPort, timeout: Int): StarPrinterStatus {
        val parser = CompositeParser()
        CommandTransport.transport(port, parser, timeout)
        return parser.status
    }

    private fun sendControlCommand(timeout: Int) {
        val printerControl = EtbPrinterControl(this)
        printerControl.sendCommandSet(timeout)
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        flush()

        return parseStatus(rawPort, timeout)
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return parseStatus(rawPort, timeout)
    }
}
