/*
 * Finds Star printers on the local network by sending UDP discovery queries and turning each
 * parsed reply into a StarNicInformation. searchSubnets starts one broadcastDiscovery loop per
 * local IPv4 address on a background scope, then calls onSearchComplete once every loop has ended.
 * Loops end only when the CancellationToken is cancelled. discoverPrinter wraps each reply in a
 * StarPrinter for the public callback. findDevice blocks until a reply matches the given
 * identifier or its timeout cancels the token, and throws if nothing matched.
 */
package com.starmicronics.stario10.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.command.BroadcastCommand
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.commandparser.ResponseParser
import com.starmicronics.stario10.extension.getSubnetMask
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.printerspec.PrinterModelSpec
import com.starmicronics.stario10.printerspec.byDeviceModel
import com.starmicronics.stario10.printerspec.byExModelName
import com.starmicronics.stario10.printerspec.detectModelByExModelName
import com.starmicronics.stario10.printerspec.emulation
import com.starmicronics.stario10.util.AddressValidator
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.NetworkState
import com.starmicronics.stario10.util.Stopwatch
import com.starmicronics.stario10.util.TextUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LanDiscoveryManager(context: Context) : AbstractDiscoveryManager(context) {
    /**
     * When set, discoverPrinter sends its queries to this address from every IPv4 interface,
     * instead of each interface's computed subnet broadcast address.
     */
    var filterAddress: String? = null

    internal interface DiscoveryListener {
        fun onDeviceFound(information: StarNicInformation)
        fun onSearchComplete()
    }

    override fun checkAvailability() {
        // Logs the exception before throwing it, so the caller sees the failure even if it
        // swallows the error.
        NetworkState.isAvailable().also {
            if (!it) {
                StarIO10IllegalHostDeviceStateException("Network unavailable.", StarIO10ErrorCode.NetworkUnavailable).also {
                    Logger.of(this).log { Logger.describe(it) }
                    throw it
                }
            }
        }
    }

    /**
     * Returns only after the search has ended and onDiscoveryFinished has been launched. The
     * search ends only when cancellationToken is cancelled.
     */
    override suspend fun discoverPrinter(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        // Listener events arrive on Dispatchers.Default threads, so callbacks are re-launched in
        // the caller's coroutine context rather than run on the discovery threads.
        val coroutineScope = CoroutineScope(coroutineContext)
        var searchComplete = false

        searchSubnets(object: DiscoveryListener {
            override fun onDeviceFound(information: StarNicInformation) {
                // Replies without a MAC address yield null from createPrinter and are dropped
                // without a callback.
                createPrinter(information)?.let { printer ->
                    coroutineScope.launch {
                        callback.onPrinterFound(printer)
                    }
                }
            }

            override fun onSearchComplete() {
                coroutineScope.launch() {
                    callback.onDiscoveryFinished()

                    // The flag is set after onDiscoveryFinished returns, so the wait loop below
                    // cannot finish before the finished callback has run.
                    searchComplete = true
                }
            }
        }, cancellationToken, filterAddress)

        // Polls every 10 ms, because searchSubnets returns immediately and signals the end only
        // through onSearchComplete.
        while (!searchComplete) {
            delay(10)
        }
    }

    /**
     * Uses the MAC address as the LAN connection identifier. Returns null when the reply carries
     * no MAC, because the printer then could not be addressed.
     */
    private fun createPrinter(nicInformation: StarNicInformation): StarPrinter? {
        val macAddress = nicInformation.macAddress ?: return null
        val connectionSettings = StarConnectionSettings(InterfaceType.Lan, macAddress)
        val printerInformation = StarPrinterInformation().also {
            it.nicInformation = nicInformation
            it.connectionIdentifier.macAddress = nicInformation.macAddress
            val modelName = nicInformation.deviceModel ?: ""
            // An absent device model is looked up as an empty string, so the lookup always
            // receives a value.
            var modelDetectionInformation = PrinterModelSpec.byDeviceModel(modelName)

            // Models flagged in their spec are detected again from the name detail.
            if (modelDetectionInformation.modelValue.detectModelByExModelName) {
                val nicName = nicInformation.nameDetail ?: ""
                modelDetectionInformation = PrinterModelSpec.byExModelName(nicName)
            }

            it.modelDetectionInformation = modelDetectionInformation

            // The emulation is derived from the final model, so it also reflects any re-detection
            // from the name detail.
            it.model = modelDetectionInformation.modelValue
            it.emulation = it.model.emulation
        }

        return StarPrinter(printerInformation, connectionSettings, this.context)
    }

    companion object DiscoveryHelper {
        private const val DISCOVERY_TIMEOUT_MS = 500

        /**
         * Fire-and-forget: the work runs on a SupervisorJob scope on Dispatchers.Default, detached
         * from the caller. If an address's mask or broadcast address cannot be computed, it is
         * skipped. onSearchComplete is still called after all probes end, even if awaiting them
         * throws.
         */
        private fun searchSubnets(callback: DiscoveryListener, cancellationToken: CancellationToken, remoteAddress: String? = null) {
            val parentJob = SupervisorJob()

            val coroutineScope = CoroutineScope(Dispatchers.Default + parentJob)

            coroutineScope.launch {
                val deferredList = ArrayList<Deferred<Unit>>()

                try {
                    NetworkState.localAddresses().forEach { address ->
                        if (address is Inet4Address) {
                            try {
                                val host = address.hostAddress
                                val subnetMask = address.getSubnetMask()

                                val broadcastAddress = remoteAddress ?: calculateBroadcastAddress(host, subnetMask)

                                deferredList.add(async { broadcastDiscovery(broadcastAddress, callback, cancellationToken) })
                            } catch (e: Exception) {
                                // ignore and continue with the next address
                            }
                        }
                    }

                    deferredList.forEach {
                        it.await()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                callback.onSearchComplete()
            }
        }

        /**
         * Each outer pass sends both queries 10 ms apart, restarts the stopwatch, then reads
         * replies for up to DISCOVERY_TIMEOUT_MS before sending again. Passes repeat until the
         * token is cancelled, so one call can report the same device many times.
         */
        private fun broadcastDiscovery(remoteAddress: String, callback: DiscoveryListener, cancellationToken: CancellationToken) {
            val parser = ResponseParser()

            val buffer_4 = BroadcastCommand.buildBroadcastQuery("4.0.0")
            val buffer_1 = BroadcastCommand.buildBroadcastQuery("1.0.0")

            val receiverAddress = InetAddress.getByName(remoteAddress)
            val socket = DatagramSocket()
            // Fixed destination port used for every discovery query.
            val port = 22222

            val stopwatch = Stopwatch()

            do {
                try {
                    socket.send(DatagramPacket(buffer_4.toByteArray(), buffer_4.size, receiverAddress, port))
                    Thread.sleep(10)
                    socket.send(DatagramPacket(buffer_1.toByteArray(), buffer_1.size, receiverAddress, port))
                    stopwatch.restart()
                } catch (e: Exception) {
                    // A failed send skips receiving and goes to the cancellation check, so sending
                    // is retried until cancelled.
                    continue
                }

                do {
                    val receivePacket: DatagramPacket
                    try {
                        // A fresh 1024-byte buffer is used for each receive. Longer datagrams are
                        // truncated to this size by DatagramPacket.
                        val response = ByteArray(1024)
                        receivePacket = DatagramPacket(response, response.size)
                        // Receive waits at most 10 ms, so the elapsed-time and cancellation checks
                        // run roughly every 10 ms even when nothing arrives.
                        socket.soTimeout = 10

                        if (DISCOVERY_TIMEOUT_MS < stopwatch.elapsed()) {
                            break
                        }

                        if (cancellationToken.isCancelled()) {
                            break
                        }
                    } catch (e: Exception) {
                        break
                    }

                    try {
                        socket.receive(receivePacket)

                        // The packet length is passed so that only the bytes actually received are
                        // parsed, not the whole buffer.
                        val result = parser.parse(receivePacket.data.asList(), receivePacket.length)

                        if (result.status == ParseState.Success) {
                            callback.onDeviceFound(parser.getParsedInfo())
                        }
                    } catch (e: Exception) {
                        // receive timeouts are expected; keep polling
                    }
                } while (true)
            } while (!cancellationToken.isCancelled())

            // Reached only after cancellation, so the socket stays open for the whole search.
            socket.close()
        }

        private fun calculateBroadcastAddress(ipAddress: String, subnetMask: String): String {
            // Invalid input throws here. The caller in searchSubnets catches it and skips that
            // address.
            if (!AddressValidator.isValidAddress(ipAddress) || !AddressValidator.isValidAddress(subnetMask)) {
                throw IllegalArgumentException()
            }

            val broadcastAddress = ByteArray(4)
            val ipAddressSplit = ipAddress.split('.')
            val subnetMaskSplit = subnetMask.split('.')

            repeat(broadcastAddress.size) {
                broadcastAddress[it] = (ipAddressSplit[it].toInt() or subnetMaskSplit[it].toInt().inv()).toByte()
            }

            return InetAddress.getByAddress(broadcastAddress).hostAddress
        }

        @Throws(StarIO10NotFoundException::class)
        fun findDevice(identifier: String, timeout: Int): StarNicInformation {
            // Atomic, so the search thread's completion (and the nic set before it) is seen here.
            val searchComplete = AtomicBoolean(false)
            var nic: StarNicInformation? = null

            val cancellationToken = CancellationToken().apply {
                // The scheduled cancel bounds the search: when it fires, every broadcastDiscovery
                // loop exits and onSearchComplete follows.
                scheduleCancel(timeout.toLong())
            }

            // A valid address identifier is probed directly instead of broadcasting to each
            // subnet.
            val remoteAddress = if (AddressValidator.isValidAddress(identifier)) {
                identifier
            } else {
                null
            }

            // The normalized form is compared with both the MAC and the IP address of each reply,
            // so either kind of identifier can match.
            val normalizedIdentifier = TextUtils.normalizeMacAddress(identifier)

            searchSubnets(object: DiscoveryListener {
                override fun onDeviceFound(information: StarNicInformation) {
                    val deviceFound = AbstractDiscoveryManager.matchesIdentifier(identifier) or
                            (normalizedIdentifier.compareTo(information.macAddress ?: "") == 0) or
                            (normalizedIdentifier.compareTo(information.ipAddress ?: "") == 0)

                    if (deviceFound) {
                        nic = information
                        // Cancelling on the first match ends all probe loops early, instead of
                        // waiting for the timeout.
                        cancellationToken.cancel()
                    }
                }

                override fun onSearchComplete() {
                    searchComplete.set(true)
                }
            }, cancellationToken, remoteAddress)

            // Blocks the calling thread until searchSubnets reports completion, which happens
            // after a match or the timeout.
            while (!searchComplete.get()) {
                Thread.sleep(10)
            }

            // A null nic means the token was cancelled without any reply matching, so the method
            // logs and throws instead of returning.
            return nic ?: throw StarIO10NotFoundException("Device not found.").also {
                Logger.of(this).log { Logger.describe(it) }
            }
        }
    }
}
