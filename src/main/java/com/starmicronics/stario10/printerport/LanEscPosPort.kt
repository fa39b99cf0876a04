/*
 * LAN port for the EscPos emulation. Status comes from a short-lived second connection to the same
 * host, retried until the time budget runs out. The raw status also pulls an ETB counter from
 * bytes read on the main connection. Those bytes stay queued across calls until a parse consumes
 * them, and close empties the queue.
 */
package com.starmicronics.stario10.printerport

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.commandparser.EtbCounterParser
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.commandparser.DisabledFlag
import com.starmicronics.stario10.printercontrol.EtbPrinterControl
import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.util.ByteQueue
import com.starmicronics.stario10.util.CommandTransport
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.Stopwatch

public class LanEscPosPort(rawPort: LanRawPort) : AbstractPrinterPort(rawPort) {
    override val rawPort: LanRawPort = rawPort
    /**
     * Holds main-connection bytes not yet consumed by an ETB counter parse, for as long as this
     * port object lives.
     */
    private val buffer: ByteQueue<Byte> = ByteQueue()

    override fun sendControl(timeout: Int) {
        sendControlCommand(timeout)
    }

    private fun sendControlCommand(timeout: Int) {
        val printerControl = EtbPrinterControl(this)
        printerControl.sendCommandSet(timeout)
    }

    override fun close() {
        super.close()

        buffer.clear()
    }

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        val sw = Stopwatch()
        sw.start()

        // Created once, outside the loop, so every retry feeds the same parser instance.
        val parser = DisabledFlag()

        while (true) {
            try {
                // The status is queried over a separate connection on port 9101.
                val statusPort = LanRawPort(rawPort.identifier, 9101)
                statusPort.nicInformation = rawPort.nicInformation
                statusPort.connect(timeout - sw.elapsed().toInt())

                // Closed on failure too, so a failed attempt leaves no open connection behind.
                try {
                    CommandTransport.transport(statusPort, parser, timeout - sw.elapsed().toInt())
                } finally {
                    statusPort.close()
                }

                break
            } catch (e: StarIO10Exception) {
                // A failed attempt is rethrown only once the budget is used up. Otherwise the loop
                // waits 100 ms and opens a fresh status connection.
                if (timeout - sw.elapsed().toInt() < 0) {
                    throw e
                }

                Thread.sleep(100)
            }
        }

        val command = listOf(ControlCode.NULL.code)
        rawPort.writeData(command, timeout - sw.elapsed().toInt())

        return parser.status
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        val status = requestStatus(timeout)

        val parser = EtbCounterParser()
        val response = readBytes(1024)
        buffer.addAll(response)

        // Parses everything queued so far, so bytes left from earlier calls are parsed together
        // with the new ones. On a failed parse nothing is discarded and the status's counter is
        // left as it was.
        val result = parser.parse(buffer.peekAll().toList(), buffer.size())

        if (result.status == ParseState.Success) {
            status.detailInternal.etbCounter = parser.etbCounter
            buffer.discardRange(result.range)
        }

        return status
    }
}
