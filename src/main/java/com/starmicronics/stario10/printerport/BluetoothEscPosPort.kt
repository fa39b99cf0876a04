/*
 * Bluetooth port for the EscPos emulation. Draining sends the ETB command set through
 * EtbPrinterControl, and status replies are decoded by a new CompositeParser on each call.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.commandparser.CompositeParser
import com.starmicronics.stario10.printercontrol.EtbPrinterControl
import com.starmicronics.stario10.rawport.BluetoothPort
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.util.CommandTransport

internal class BluetoothEscPosPort(rawPort: BluetoothPort) :
    AbstractPrinterPort(rawPort) {
    /**
     * Narrows the inherited raw port to BluetoothPort.
     */
    override val rawPort: BluetoothPort = rawPort

    override fun sendControl(timeout: Int) {
        sendControlCommand(timeout)
    }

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

    /**
     * Unlike requestStatus, this skips flush, so bytes already waiting in the receive buffer are
     * not discarded before the reply is parsed.
     */
    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return parseStatus(rawPort, timeout)
    }
}
