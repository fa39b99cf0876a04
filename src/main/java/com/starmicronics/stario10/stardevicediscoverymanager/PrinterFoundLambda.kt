/*
 * An invocable suspend function that holds one found printer. Invoking it in any coroutine scope
 * passes that printer to the callback's onPrinterFound, and the scope is ignored.
 */
package com.starmicronics.stario10.stardevicediscoverymanager

import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarPrinter
import kotlinx.coroutines.CoroutineScope

internal class PrinterFoundLambda(
    private val callback: StarDeviceDiscoveryManager.Callback,
    private val printer: StarPrinter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.onPrinterFound(printer)
    }
}
