/*
 * Builds the shared printer-port behaviour on a RawPort. Reads, writes, connect and close go
 * straight to the raw port, and subclasses supply sendControl and the two status requests.
 * getStatus and readStatus add logging around those requests. drain connects and then runs the
 * subclass's control step within a single time budget.
 */
package com.starmicronics.stario10.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.util.Stopwatch

abstract class AbstractPrinterPort(
    override val rawPort: RawPort
) : PrinterPort {
    override fun isConnected(): Boolean = rawPort.isConnected
    /**
     * Starts as Unknown, and PrinterPortFactory overwrites it once a port is built.
     */
    override var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown

    protected abstract fun requestStatus(timeout: Int): StarPrinterStatus
    protected abstract fun requestRawStatus(timeout: Int): StarPrinterStatus

    /**
     * Each step gets whatever is left of timeout: with timeout 5000 and a connect that takes 1200,
     * sendControl receives 3800.
     */
    override fun drain(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        rawPort.connect(timeout - stopwatch.elapsed().toInt())
        sendControl(timeout - stopwatch.elapsed().toInt())
    }

    override fun close() {
        rawPort.close()
    }

    override fun readBytes(size: Int): List<Byte> {
        return rawPort.readBytes(size)
    }

    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        return rawPort.readBytesInRange(range)
    }

    override fun peekBytes(size: Int): List<Byte> {
        return rawPort.peekBytes(size)
    }

    /**
     * Reads repeatedly, asking only for the bytes still missing, until exactly size bytes are
     * collected; with size 4 and a first read of 3 bytes, the next read asks for 1. The deadline
     * is checked only after a read that leaves the response short, and reads are spaced 10 ms
     * apart.
     */
    override fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte> {
        val response = mutableListOf<Byte>()
        val stopwatch = Stopwatch()
        stopwatch.start()

        while (true) {
            val responseSize = response.size

            val data = readBytes(size - responseSize)
            response.addAll(data)

            if (response.count() == size) {
                break
            }

            if (timeout < stopwatch.elapsed()) {
                val exception =
                    StarIO10CommunicationException("Request timed out.")

                Logger.of(this).log { Logger.describe(exception) }

                throw exception
            }

            Thread.sleep(10)
        }

        return response
    }

    /**
     * Flushing here discards the raw port's pending input; subclasses override this where that is not wanted.
     */
    override fun flush() {
        rawPort.clearReceiveBuffer()
    }

    override fun write(data: List<Byte>, timeout: Int) {
        rawPort.writeData(data, timeout)
    }

    override fun getStatus(timeout: Int): StarPrinterStatus {
        val status = requestStatus(timeout)
        Logger.of(this).log { Logger.describeStatus(status) }
        return status
    }

    /**
     * Unlike getStatus, this uses the subclass's raw request, which in several ports does not
     * clear pending input first.
     */
    override fun readStatus(timeout: Int): StarPrinterStatus {
        val status = requestRawStatus(timeout)
        Logger.of(this).log { Logger.describeStatus(status) }
        return status
    }
}
