package com.starmicronics.stario10.stardevicediscoverymanager

import android.content.Context
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.util.CancellationToken
import kotlinx.coroutines.delay

/**
 * Runs several discovery managers together, forwards every printer they find, and finishes once
 * each started manager has finished.
 */
internal class MultiDiscoveryManager(
    private val managers: List<StarDeviceDiscoveryManager>,
    context: Context
) : AbstractDiscoveryManager(context) {
    /**
     * Guards runningManagers, which ManagerCallback changes from whichever thread a manager finishes
     * on.
     */
    private val lock = Any()

    override fun checkAvailability() {
        managers.forEach {
            // The first unavailable manager throws, and later managers are not checked.
            if (it is AbstractDiscoveryManager) {
                it.checkAvailability()
            }
        }
    }

    override suspend fun discoverPrinter(
        callback: StarDeviceDiscoveryManager.Callback,
        cancellationToken: CancellationToken
    ) {
        val runningManagers = mutableListOf<StarDeviceDiscoveryManager>()
        val pending = managers.toMutableList()
        var stopped = false
        // Keep retrying managers that failed to start until all run or discovery is cancelled.
        while (!cancellationToken.isCancelled()) {
            // Iterates a copy because started managers are removed from pending inside the loop.
            pending.toList().forEach { manager ->
                manager.callback = ManagerCallback(callback, this, runningManagers, manager)
                manager.discoveryTime = discoveryTime
                // A manager that fails to start stays pending and is retried after 10 ms. It is
                // listed before it starts, so a manager that finishes at once is still removed.
                try {
                    synchronized(lock) { runningManagers.add(manager) }
                    manager.startDiscovery()
                    pending.remove(manager)
                } catch (_: Exception) {
                    synchronized(lock) { runningManagers.remove(manager) }
                }
            }
            if (pending.isEmpty()) break
            delay(10)
        }
        // Wait until every started manager has reported that it finished.
        while (runningManagers.isNotEmpty()) {
            if (cancellationToken.isCancelled() && !stopped) {
                synchronized(lock) {
                    runningManagers.forEach {
                        it.stopDiscovery()
                    }
                    // Keeps stopDiscovery from being sent again on later polls.
                    stopped = true
                }
            }
            delay(10)
        }
        callback.onDiscoveryFinished()
    }

    private class ManagerCallback(
        private val callback: StarDeviceDiscoveryManager.Callback,
        private val outer: MultiDiscoveryManager,
        private val running: MutableList<StarDeviceDiscoveryManager>,
        private val manager: StarDeviceDiscoveryManager
    ) : StarDeviceDiscoveryManager.Callback {
        override fun onPrinterFound(printer: StarPrinter) {
            callback.onPrinterFound(printer)
        }

        override fun onDiscoveryFinished() {
            synchronized(outer.lock) {
                running.remove(manager)
            }
        }
    }
}
