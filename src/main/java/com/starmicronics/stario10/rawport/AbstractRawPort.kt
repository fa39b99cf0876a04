/*
 * Guards a raw port's lifecycle and delegates the actual I/O to abstract hooks that a subclass
 * supplies. The connect, close, read, peek, timed-read, buffer-clearing and write calls all check
 * isConnected first; in the wrong state they log and throw StarIO10InvalidOperationException.
 * connect must therefore come before any I/O, and close after it. prepare runs before doConnect,
 * before each timed read and before each write. readBytesWithTimeout is built on readBytes, and
 * matchesInterface compares a normalized identifier against the subclass's listIdentifiers.
 */
package com.starmicronics.stario10.rawport

import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.util.Stopwatch
import com.starmicronics.stario10.util.TextUtils

abstract class AbstractRawPort(
    override val identifier: String
) : RawPort {
    override val name: String
        get() = identifier

    /**
     * This is the only state flag in the class. connect sets it, close clears it, and every I/O
     * entry point reads it.
     */
    override var isConnected: Boolean = false

    private fun toLookupKey(identifier: String?): String {
        return TextUtils.normalizeMacAddress(identifier)
    }

    // True when this port's interface type matches and the normalized identifier is among the found ones.
    override fun matchesInterface(
        interfaceType: InterfaceType,
        identifier: String?
    ): Boolean {
        val key = toLookupKey(identifier)
        // Uses an exact contains on the list, so listIdentifiers entries only match when they are
        // in the same normalized form as the key.
        return this.interfaceType == interfaceType && listIdentifiers().contains(key)
    }

    /**
     * The do-prefixed read and peek hooks and writeBytes are reached only after the isConnected
     * check has passed.
     */
    abstract fun listIdentifiers(): List<String>
    abstract fun prepare(): Unit
    abstract fun doConnect(timeout: Int): Unit
    abstract fun disconnect(): Unit
    abstract fun doReadBytes(size: Int): List<Byte>
    abstract fun doReadBytesInRange(range: Range<Int>): List<Byte>
    abstract fun doPeekBytes(size: Int): List<Byte>
    abstract fun writeBytes(data: List<Byte>, timeout: Int): Unit

    val displayName: String
        get() = name

    /**
     * Throws if already connected. isConnected is set only after doConnect returns, so a failed
     * connect leaves the port closed and it can be retried.
     */
    override fun connect(timeout: Int) {
        if (isConnected.not()) {
            prepare()
            doConnect(timeout)
            isConnected = true
        } else {
            StarIO10InvalidOperationException("Already Opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    /**
     * isConnected is cleared only after disconnect returns, so if disconnect throws, the port
     * stays marked as connected.
     */
    override fun close() {
        if (isConnected) {
            disconnect()
            isConnected = false
        } else {
            StarIO10InvalidOperationException("Not opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    override fun readBytes(size: Int): List<Byte> {
        if (isConnected) {
            return doReadBytes(size)
        } else {
            StarIO10InvalidOperationException("Not opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        if (isConnected) {
            return doReadBytesInRange(range)
        } else {
            StarIO10InvalidOperationException("Not opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    override fun peekBytes(size: Int): List<Byte> {
        if (isConnected) {
            return doPeekBytes(size)
        } else {
            StarIO10InvalidOperationException("Not opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    /**
     * Accumulates partial reads until exactly size bytes have arrived. For example, with size 10,
     * a first read of 4 bytes makes the next request 6.
     */
    override fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte> {
        if (isConnected) {
            prepare()
            var data: MutableList<Byte> = mutableListOf()
            val stopwatch = Stopwatch().also {
                it.start()
            }
            while (true) {
                // Goes through readBytes rather than doReadBytes, so the connection check is
                // repeated on every pass.
                data.addAll(
                    elements = readBytes(size - data.size)
                )
                if (data.size == size) {
                    return data
                }
                // The deadline is checked only after a short read, so even a timeout of 0 still
                // performs one read. Because the comparison is strictly less-than, an elapsed
                // value equal to the timeout allows another round.
                if (timeout < stopwatch.elapsed()) {
                    StarIO10CommunicationException("Request timed out.").also {
                        Logger.of(this).log { Logger.describe(it) }
                        throw it
                    }
                }
                // Pauses 10 ms between attempts so the loop does not spin while waiting for more
                // data.
                Thread.sleep(10L)
            }
        } else {
            StarIO10InvalidOperationException("Not opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    // Reads and discards pending input until nothing is left.
    override fun clearReceiveBuffer() {
        if (isConnected) {
            // Requests up to 1024 bytes at a time and ends only when a read returns no bytes.
            while (readBytes(1024).isNotEmpty()) {
            }
        } else {
            StarIO10InvalidOperationException("Not opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    override fun writeData(data: List<Byte>, timeout: Int) {
        if (isConnected) {
            // prepare runs before each write, in addition to the call made in connect.
            prepare()
            writeBytes(data, timeout)
        } else {
            StarIO10InvalidOperationException("Not opened.").also {
                Logger.of(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    protected fun isFirstFoundDevice(identifier: String?): Boolean {
        // A null identifier is compared as an empty string. A compareTo result of 0 means the
        // identifier equals DEFAULT_IDENTIFIER exactly.
        return StarConnectionSettings.DEFAULT_IDENTIFIER.compareTo(identifier ?: "") == 0
    }
}
