/*
 * Implements a raw byte channel to a printer over a TCP socket, by default on port 9100.
 * Connecting resolves the identifier to NIC information through LAN discovery unless that
 * information is already cached, opens the socket within what is left of the timeout, and starts a
 * background coroutine. That coroutine polls the socket and appends incoming bytes to a shared
 * queue. The read and peek methods only consume that queue, while writes go straight to the
 * socket's output stream. Disconnecting drains the queue, stops the receiver through its
 * cancellation token and closes the socket.
 */
package com.starmicronics.stario10.rawport

import android.system.ErrnoException
import android.system.OsConstants
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10InUseException
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.stardevicediscoverymanager.LanDiscoveryManager
import com.starmicronics.stario10.util.AddressValidator
import com.starmicronics.stario10.util.ByteQueue
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.NetworkState
import com.starmicronics.stario10.util.Stopwatch
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Represents a LAN raw port.
 */
public class LanRawPort(identifier: String, val portNumber: Int = 9100) : AbstractRawPort(identifier) {
    /**
     * Null while disconnected; writeBytes throws IllegalStateException in that state.
     */
    private var socket: Socket? = null
    /**
     * Filled by the receiver coroutine and emptied by the read methods. It is cleared on
     * disconnect so no bytes carry over into a later connection.
     */
    private val buffer = ByteQueue<Byte>()
    private var cancellationToken = CancellationToken()

    internal var nicInformation: StarNicInformation? = null

    override val interfaceType: InterfaceType get() {
        return InterfaceType.Lan
    }

    override val name: String get() {
        return nicInformation?.ipAddress ?: ""
    }

    /**
     * The IP and MAC addresses are added only when both are known. Before any successful resolve,
     * only the identifier the port was created with is returned.
     */
    override fun listIdentifiers(): List<String> {
        val identifiers = ArrayList<String>()

        identifiers.add(identifier)

        val ipAddress = nicInformation?.ipAddress
        val macAddress = nicInformation?.macAddress

        if (ipAddress != null && macAddress != null) {
            identifiers.add(ipAddress)
            identifiers.add(macAddress)
        }

        return identifiers
    }

    /**
     * Fails fast with NetworkUnavailable before any connect attempt when the host has no network.
     */
    override fun prepare() {
        checkNetworkAvailable()
    }

    override fun doConnect(timeoutMs: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        // Discovery only gets the remaining time budget, and the socket connect below gets
        // whatever discovery leaves.
        val nicInfo = nicInformation ?: resolveDevice(identifier, timeoutMs - stopwatch.elapsed().toInt()).also {
            // The resolved information is cached, so later connects skip discovery and name and
            // listIdentifiers can report the IP and MAC address.
            nicInformation = it
        }

        try {
            val address = InetSocketAddress(nicInfo.ipAddress, portNumber)

            val newSocket = Socket()
            // Socket.connect treats a timeout of 0 as infinite, so the remaining time is clamped
            // to at least 1 ms. For example, with timeoutMs 3000 and discovery taking 3200 ms, the
            // remaining time is -200, which becomes 1.
            newSocket.connect(address, maxOf(1, timeoutMs - stopwatch.elapsed().toInt()))

            socket = newSocket

            // Each connection's receiver gets a token of its own: one cancelled by a previous
            // disconnect can't stop the new loop, and that old loop still sees its cancellation.
            cancellationToken = CancellationToken()
            startReceiver(newSocket, cancellationToken)
        } catch (e: Exception) {
            // Only a refused connection (ECONNREFUSED in the cause) is reported as in use by
            // another host. Every other failure becomes a generic open failure.
            val ex = when (e.cause) {
                is ErrnoException -> {
                    if ((e.cause as ErrnoException).errno == OsConstants.ECONNREFUSED) {
                        StarIO10InUseException("The device is in use by another host.")
                    } else {
                        StarIO10CommunicationException("Open failed.")
                    }
                }
                else -> StarIO10CommunicationException("Open failed.")
            }

            Logger.of(this).log {
                Logger.describe(ex)
            }

            throw ex
        }
    }

    /**
     * The steps run in order: flush and half-close output, drain pending input, then cancel the
     * receiver and close. Each step swallows its own errors so the later steps still run.
     */
    override fun disconnect() {
        try {
            socket?.getOutputStream()?.flush()

            try {
                socket?.shutdownOutput()
            } catch (e: Exception) {
            }

            // Drain the remaining received data before closing the input side.
            while (true) {
                // The receiver is still running here, so the queue can keep filling. The loop
                // discards 1024-byte batches every 10 ms until one read comes back empty, and only
                // then shuts down input.
                if (doReadBytes(1024).isEmpty()) {
                    socket?.shutdownInput()
                    break
                }

                Thread.sleep(10)
            }
        } catch (e: Exception) {
        }

        // Cancelled only after the drain loop, so the receiver can deliver the last bytes during
        // draining.
        cancellationToken.cancel()

        try {
            socket?.getInputStream()?.close()
        } catch (e: Exception) {
        }

        try {
            socket?.getOutputStream()?.close()
        } catch (e: Exception) {
        }

        try {
            socket?.close()
        } catch (e: Exception) {
        }

        socket = null

        buffer.clear()
    }

    override fun doReadBytes(maxReadSize: Int): List<Byte> {
        return buffer.take(maxReadSize).toList()
    }

    override fun doReadBytesInRange(readSizeRange: Range<Int>): List<Byte> {
        return buffer.takeRange(readSizeRange).toList()
    }

    override fun doPeekBytes(maxReadSize: Int): List<Byte> {
        return buffer.peek(maxReadSize).toList()
    }

    /**
     * Data goes out in 1024-byte chunks; for example, 2500 bytes are written as 1024, 1024 and
     * 452. The timeout is checked only after each chunk, so a single blocking write is not
     * interrupted by it. Any error, including the timeout, is rethrown as a "Write failed."
     * communication exception.
     */
    override fun writeBytes(data: List<Byte>, timeoutMs: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        socket?.let { socket ->
            try {
                val chunkSize = 1024
                var index = 0
                val byteArray = data.toByteArray()

                while (index < data.size) {
                    val length = minOf(data.size - index, chunkSize)

                    socket.getOutputStream().write(byteArray, index , length)

                    Logger.of(this).log {
                        Logger.formatWrite(data.subList(index , index + length))
                    }

                    index += length

                    if (stopwatch.elapsed().toInt() > timeoutMs) {
                        throw StarIO10Exception("")
                    }
                }
            } catch (e: Exception) {
                val ex = StarIO10CommunicationException("Write failed.")

                Logger.of(this).log {
                    Logger.describe(ex)
                }

                throw ex
            }
        } ?: run {
            throw IllegalStateException()
        }
    }

    /**
     * Each call creates its own scope, and the loop runs on the IO dispatcher until the given
     * token is cancelled.
     */
    private fun startReceiver(socket: Socket, cancellationToken: CancellationToken) {
        val job = SupervisorJob()
        val scope = CoroutineScope(Dispatchers.Default + job)

        // The 10 ms read timeout makes read throw periodically instead of blocking forever, which
        // gives the loop a chance to check the token. The loop swallows those timeout exceptions.
        socket.setSoTimeout(10)

        scope.launch {
            withContext(Dispatchers.IO) {
                while (true) {
                    if (cancellationToken.isCancelled()) {
                        break
                    }

                    try {
                        val buffer = ByteArray(1024)
                        val size = socket.getInputStream().read(buffer, 0, 1024)
                        // Read returns -1 at end of stream; in that case nothing is queued and the
                        // loop keeps polling.
                        if (size >= 0) {
                            handleReceivedBytes(buffer.slice(0 until size).toByteArray())
                        }
                    } catch (e: Exception) {
                    }

                    delay(10)
                }
            }
        }
    }

    private fun handleReceivedBytes(data: ByteArray) {
        buffer.addAll(data.toList())

        Logger.of(this).log {
            Logger.formatReceived(data.toList())
        }
    }

    private fun checkNetworkAvailable() {
        if (!NetworkState.isAvailable()) {
            val ex = StarIO10IllegalHostDeviceStateException(
                "Network unavailable.",
                StarIO10ErrorCode.NetworkUnavailable
            )

            Logger.of(this).log {
                Logger.describe(ex)
            }

            throw ex
        }
    }

    /**
     * An identifier that is neither the first-found marker, nor a valid address, nor a valid MAC
     * address is rejected before any discovery is started.
     */
    private fun resolveDevice(identifier: String, timeout: Int): StarNicInformation {
        if (!isFirstFoundDevice(identifier) && !AddressValidator.isValidAddress(identifier) && !AddressValidator.isValidMacAddress(identifier)) {
            val ex = StarIO10ArgumentException("Invalid identifier.")

            Logger.of(this).log {
                Logger.describe(ex)
            }

            throw ex
        }

        return LanDiscoveryManager.findDevice(identifier, timeout)
    }
}
