/*
 * Keeps a process-wide list of raw ports so that at most one caller holds a connected port for a
 * given interface and identifier. openPort polls the Mutex with tryLock every 10 ms instead of
 * suspending, so it can run from plain blocking code. Under the lock it reuses a registered port
 * or creates and registers one through RawPortFactory, then connects it with the time left in the
 * budget. release and unregister remove ports from the list, and a port that fails to connect is
 * removed before its exception is rethrown.
 */
package com.starmicronics.stario10

import android.content.Context
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.rawport.RawPortFactory
import com.starmicronics.stario10.util.Stopwatch
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CopyOnWriteArrayList

internal class PortRegistry {
    companion object {
        // Copy-on-write, so a release on another thread never disturbs an acquire iterating it.
        private val openPorts = CopyOnWriteArrayList<RawPort>()
        /**
         * Used only through tryLock and unlock, never the suspending lock, so callers need no
         * coroutine.
         */
        private val lock = Mutex()

        fun openPort(interfaceType: InterfaceType, identifier: String, timeout: Int, context: Context): RawPort {
            val stopwatch = Stopwatch()
            stopwatch.start()

            // Polls for the registry lock until the timeout has elapsed.
            while (true) {
                if (lock.tryLock()) {
                    try {
                        var port = findRawPort(interfaceType, identifier)
                        if (port == null) {
                            port = RawPortFactory.create(interfaceType, identifier, context)
                            openPorts.add(port)
                        }

                        // A registered port that is already connected belongs to another holder.
                        // It stays in the list, and this caller gets the in-use error.
                        if (port.isConnected) {
                            val e = StarIO10InUseException(ErrorMessages.IN_USE)
                            Logger.of(this).log { Logger.describe(e) }
                            throw e
                        }

                        try {
                            // Connect gets only the budget left after polling. For example, with a
                            // timeout of 5000 ms and 120 ms spent waiting for the lock, it
                            // receives 4880.
                            port.connect(timeout - stopwatch.elapsedMillis.toInt())
                        }
                        catch (e: Exception) {
                            // Removing the port on failure means the next openPort builds a fresh
                            // port instead of finding this one.
                            unregister(port)
                            throw e
                        }

                        return port
                    }
                    finally {
                        lock.unlock()
                    }
                }

                // The comparison is strict, so with a timeout of 0 the loop still retries until at
                // least 1 ms has passed.
                if (timeout < stopwatch.elapsedMillis) {
                    val e = StarIO10InUseException(ErrorMessages.IN_USE)
                    Logger.of(this).log { Logger.describe(e) }
                    throw e
                }

                Thread.sleep(10)
            }
        }

        fun release(port: PrinterPort) {
            unregister(port.rawPort)
        }

        fun unregister(port: RawPort) {
            openPorts.remove(port)
        }

        /**
         * Returns the first match in the order ports were added. The identifier may be null, and
         * the test itself is left to RawPort.matchesInterface.
         */
        fun findRawPort(interfaceType: InterfaceType, identifier: String?): RawPort? {
            for (rawPort in openPorts) {
                if (rawPort.matchesInterface(interfaceType, identifier)) {
                    return rawPort
                }
            }

            return null
        }
    }
}
