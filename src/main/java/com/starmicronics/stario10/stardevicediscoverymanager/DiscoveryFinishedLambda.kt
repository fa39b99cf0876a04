/*
 * An invocable suspend function that reports the end of discovery to the callback, then sets the
 * shared flag to true. The scope argument is unused.
 */
package com.starmicronics.stario10.stardevicediscoverymanager

import com.starmicronics.stario10.StarDeviceDiscoveryManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class DiscoveryFinishedLambda(
    private val callback: StarDeviceDiscoveryManager.Callback,
    private val finished: Ref.BooleanRef
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.onDiscoveryFinished()
        // The flag is set only after onDiscoveryFinished returns. If the callback throws, the flag
        // stays false.
        finished.element = true
    }
}
