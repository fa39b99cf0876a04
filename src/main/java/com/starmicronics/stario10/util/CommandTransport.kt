/*
 * Sends a parser's command bytes to a raw or printer port and blocks until the parser accepts a
 * full response, rejects one, the timeout passes, or the port disconnects. The two public entry
 * points differ only in the port type they accept, and both go through one shared loop. The loop
 * peeks at unread bytes every 10 ms and hands the whole buffer to the parser. It reads from the
 * port only on success, and only the range the parser reports, so earlier peeks never lose data.
 */
package com.starmicronics.stario10.util

import android.util.Range
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.commandparser.Parser
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.rawport.RawPort

internal class CommandTransport {

    companion object {
        fun transport(rawPort: RawPort, parser: Parser, timeout: Int) {
            sendAndAwait(rawPort, parser, timeout)
        }

        fun execute(printerPort: PrinterPort, parser: Parser, timeout: Int) {
            sendAndAwait(printerPort, parser, timeout)
        }

        /**
         * port must be a RawPort or PrinterPort. Any other type writes nothing, fails the
         * connection check and ends in "Open failed."
         */
        private fun sendAndAwait(port: Any, parser: Parser, timeout: Int) {
            val stopwatch = Stopwatch()

            stopwatch.start()

            // The stopwatch has only just started, so the write gets almost the whole timeout
            // budget.
            writeData(port, parser.bytes, timeout - stopwatch.elapsedMillis.toInt())

            // Keep polling for a response while the port stays connected.
            while (isConnected(port)) {
                // Peeking leaves the bytes in the port, so each pass hands the parser everything
                // received so far, not just the bytes that arrived since the last pass.
                val buffer = peekData(port, count = 65535)
                if (buffer.any()) {
                    val responseResult = parser.parse(buffer, buffer.size)
                    // Any status other than Success or Failure falls through to the timeout check
                    // and sleep, so the next pass parses the grown buffer again.
                    when (responseResult.status) {
                        ParseState.Success -> {
                            // Only a successful parse consumes input, and only the bytes in
                            // range; any later bytes stay in the port.
                            readRange(port, responseResult.range)
                            return
                        }
                        ParseState.Failure -> {
                            val exception = StarIO10BadResponseException("Bad response from device.")
                            Logger.of(this).log { Logger.describe(exception) }
                            throw exception
                        }
                        else -> Unit
                    }
                }

                // This check runs after the parse attempt, so bytes present at the deadline still
                // get one parse. For example, a 1000 ms timeout allows about 100 passes at 10 ms
                // each, fewer once parsing time is added.
                if (timeout < stopwatch.elapsedMillis) {
                    val exception = StarIO10CommunicationException("Request timed out.")
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }

                Thread.sleep(10)
            }

            // Reached only when isConnected returns false, either before a complete response
            // arrived or because the port type is neither RawPort nor PrinterPort.
            val exception = StarIO10CommunicationException("Open failed.")
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }

        private fun isConnected(port: Any): Boolean {
            return when (port) {
                is RawPort -> {
                    port.isConnected
                }
                is PrinterPort -> {
                    port.isConnected()
                }
                else -> {
                    false
                }
            }
        }

        private fun writeData(port: Any, data: List<Byte>, timeout: Int) {
            when (port) {
                is RawPort -> {
                    port.writeData(data, timeout)
                }
                is PrinterPort -> {
                    port.write(data, timeout)
                }
                else -> Unit
            }
        }

        private fun peekData(port: Any, count: Int): List<Byte> {
            return when (port) {
                is RawPort -> {
                    port.peekBytes(count)
                }
                is PrinterPort -> port.peekBytes(count)
                else -> emptyList()
            }
        }

        /**
         * The returned bytes are ignored by the caller; the call exists to remove the parsed
         * response from the port.
         */
        private fun readRange(port: Any, range: Range<Int>): List<Byte> {
            return when (port) {
                is RawPort -> {
                    port.readBytesInRange(range)
                }
                is PrinterPort -> port.readBytesInRange(range)
                else -> emptyList()
            }
        }
    }
}
