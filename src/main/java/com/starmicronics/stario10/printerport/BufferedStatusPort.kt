/*
 * Reads a network printer port through two buffers. fillResponseBuffer drains the raw port into
 * rawBuffer, cuts frames out with DisabledFlagParser and queues their payloads in responseBuffer,
 * which every read method answers from. requestStatus either sends a sense request on the main
 * connection or, when isGetStatusViaTcp9100 is false, asks for the buffer size over a second
 * connection on port 9101.
 */
package com.starmicronics.stario10.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.command.SettingCommands.BufferCommands
import com.starmicronics.stario10.command.SettingCommands.SenseCommands
import com.starmicronics.stario10.commandparser.DisabledFlagParser
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.printercontrol.SpoolPrinterControl
import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.util.ByteQueue
import com.starmicronics.stario10.util.CommandTransport
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.Stopwatch

internal class BufferedStatusPort(
        rawPort: LanRawPort,
        private val isGetStatusViaTcp9100: Boolean
) : AbstractPrinterPort(rawPort) {
    override val rawPort = rawPort

    /**
     * Bytes read from the port but not yet dropped by a successful parse; an incomplete frame
     * stays here until a later fill completes it.
     */
    private val rawBuffer = ByteQueue<Byte>()
    /**
     * Payloads taken from parsed frames; readBytes, readBytesInRange and peekBytes all serve from
     * here.
     */
    private val responseBuffer = ByteQueue<Byte>()

    override fun requestStatus(timeout: Int): StarPrinterStatus {
        // Each later step gets the remaining budget, which is timeout minus elapsed milliseconds.
        val stopwatch = Stopwatch()
        stopwatch.start()

        flush()

        val parser = DisabledFlagParser()

        if (isGetStatusViaTcp9100) {
            parser.bytes = SenseCommands.getSenseRequestBytes().toList()
            CommandTransport.transport(rawPort, parser, timeout - stopwatch.elapsed().toInt())
        }
        else {
            // Otherwise the status is requested through a separate connection on port 9101.
            while (true) {
                try {
                    // A new port object is built on each attempt, with the same identifier and NIC
                    // information as the main port.
                    val statusPort = LanRawPort(rawPort.identifier, 9101)

                    statusPort.nicInformation = rawPort.nicInformation

                    statusPort.connect(timeout - stopwatch.elapsed().toInt())

                    parser.bytes = BufferCommands.getBufferSizeBytes().toList()

                    // Closed on failure too, so a failed attempt leaves no open connection behind.
                    try {
                        CommandTransport.transport(statusPort, parser, timeout - stopwatch.elapsed().toInt())
                    } finally {
                        statusPort.close()
                    }

                    break
                }
                catch (e: StarIO10Exception) {
                    // Retries after 100 ms while budget remains. With timeout 3000 and 2900 ms
                    // elapsed it sleeps and tries again; at 3100 ms the remaining -100 rethrows
                    // the last error.
                    if (timeout - stopwatch.elapsed().toInt() >= 0) {
                        Thread.sleep(100)
                    }
                    else {
                        throw e
                    }
                }
            }

            // Sent on the main connection only after the status connection has been closed.
            rawPort.writeData(listOf(ControlCode.NULL.value), timeout - stopwatch.elapsed().toInt())
        }

        return parser.status
    }

    override fun requestRawStatus(timeout: Int): StarPrinterStatus {
        return requestStatus(timeout)
    }

    override fun sendControl(timeout: Int) {
        sendResetCommand(timeout)
    }

    override fun readBytes(maxLength: Int): List<Byte> {
        // Drains the port first, so the read also sees any frame that arrived since the last read.
        fillResponseBuffer()

        return responseBuffer.take(maxLength).toList()
    }

    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        fillResponseBuffer()

        return responseBuffer.takeRange(range).toList()
    }

    override fun peekBytes(count: Int): List<Byte> {
        fillResponseBuffer()

        return responseBuffer.peek(count).toList()
    }

    override fun close() {
        super.close()

        rawBuffer.clear()

        responseBuffer.clear()
    }

    private fun sendResetCommand(timeout: Int) {
        SpoolPrinterControl(this).drainBuffer(timeout)
    }

    private fun fillResponseBuffer() {
        while (true) {
            // Reads chunks of up to 1024 bytes until a read returns nothing, so all bytes
            // available now end up in rawBuffer.
            val newBytes = super.readBytes(1024)

            if (newBytes.isEmpty()) {
                break
            }

            rawBuffer.addAll(newBytes)
        }

        val bytes = rawBuffer.peekAll().toByteArray()

        val data = ArrayList<Byte>()

        // Grows data one byte at a time and parses it again with a new parser at each step.
        // Incomplete keeps growing, Failure restarts from the next byte, and Success ends a frame.
        // For example, a five-byte frame gives Incomplete four times, then Success at data.size 5.
        for (i in bytes.indices) {
            data.add(bytes[i])

            val parser = DisabledFlagParser()

            val parseResult = parser.parse(data, data.size)

            when (parseResult.status) {
                ParseState.Success -> {
                    responseBuffer.addAll(parser.resultPayload)

                    // Discards the front of rawBuffer up to data.size and restarts with empty
                    // data, so the next byte begins a new frame.
                    rawBuffer.discardRange(Range(0, data.size))

                    data.clear()
                }
                ParseState.Failure -> data.clear()
                else -> { }
            }
        }
    }
}
