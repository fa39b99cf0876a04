/*
 * Bluetooth port for the EscPosMobile emulation, where draining only connects because sendControl
 * does nothing. Both status requests clear pending input and then decode one status with a
 * SingleStatusByteParser, so getStatus and readStatus behave the same.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.commandparser.SingleStatusByteParser
import com.starmicronics.stario10.rawport.BluetoothPort
import com.starmicronics.stario10.util.CommandTransport

internal class BluetoothEscPosMobilePort(rawPort: BluetoothPort) :
    AbstractPrinterPort(rawPort) {
    override val rawPort: BluetoothPort = rawPort

    override fun sendControl(timeout: Int) {
        // no operation
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        flush()

        val parser = SingleStatusByteParser()
        CommandTransport.transport(rawPort, parser, timeout)

        return parser.status
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }
}
