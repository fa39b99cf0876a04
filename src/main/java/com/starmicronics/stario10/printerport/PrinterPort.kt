/*
 * Lists the transport-independent operations callers use on a printer connection: byte reads and
 * peeks, writes, draining, closing and two status queries. The two queries are separate because
 * implementations may treat pending input differently.
 */
package com.starmicronics.stario10.printerport

import android.util.Range
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.rawport.RawPort

interface PrinterPort {
    val rawPort: RawPort
    fun isConnected(): Boolean
    var emulation: StarPrinterEmulation
    fun sendControl(timeout: Int)
    fun drain(timeout: Int)
    fun close()
    fun readBytes(size: Int): List<Byte>
    fun readBytesInRange(range: Range<Int>): List<Byte>
    fun peekBytes(size: Int): List<Byte>
    fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte>
    fun flush()
    fun write(data: List<Byte>, timeout: Int)
    fun getStatus(timeout: Int): StarPrinterStatus
    fun readStatus(timeout: Int): StarPrinterStatus
}
