package com.starmicronics.stario10.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.PollingService

/**
 * Base of the discovery managers: a polling service whose loop is one discovery, cancelled after
 * discoveryTime milliseconds (a negative time runs until stopDiscovery).
 */
internal abstract class AbstractDiscoveryManager(protected val context: Context) : PollingService(), StarDeviceDiscoveryManager {
    override var callback: StarDeviceDiscoveryManager.Callback? = null

    /**
     * Backed directly by the polling delay, so the value read back is always the last one set.
     */
    override var discoveryTime: Int
        get() = delayMillis
        set(value) {
            delayMillis = value
        }

    override fun startDiscovery() = start()

    override fun stopDiscovery() = stop()

    override fun prepare() = checkAvailability()

    /**
     * Without a callback, discovery still runs and its results are dropped through NoCallback.
     */
    override suspend fun runLoop(cancellationToken: CancellationToken) =
        discoverPrinter(callback ?: NoCallback, cancellationToken)

    /**
     * Throws StarIO10IllegalHostDeviceStateException when the transport cannot be used.
     */
    internal open fun checkAvailability() {}

    /**
     * Reports printers until the token is cancelled, then calls onDiscoveryFinished once.
     */
    protected abstract suspend fun discoverPrinter(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken)

    /**
     * Keeps discoverPrinter free of null checks when no callback is set.
     */
    private object NoCallback : StarDeviceDiscoveryManager.Callback {
        override fun onPrinterFound(printer: StarPrinter) {}
        override fun onDiscoveryFinished() {}
    }

    companion object {
        // The first-found token matches whichever device is seen first.
        fun matchesIdentifier(identifier: String): Boolean = identifier == StarConnectionSettings.DEFAULT_IDENTIFIER
    }
}
