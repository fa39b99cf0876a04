/*
 * Reports the cash drawer's open/close signal from each polled printer status. It calls the
 * delegate only when the signal differs from the previous status, or when there is no previous
 * status.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.log.Logger

internal class DrawerMonitor(private val drawerDelegate: DrawerDelegate?) : StatusMonitor {

    /**
     * True makes the poller read printer status. Because data is empty, this monitor adds nothing
     * to the batched write.
     */
    override val isEnabled: Boolean = true

    override val data: List<Byte> = emptyList()

    private var lastStatus: StarPrinterStatus? = null

    override fun updateStatus(status: StarPrinterStatus) {
        notifyStatusChanged(lastStatus, status)
        lastStatus = status
    }

    override fun acceptResponse(response: List<Byte>): Boolean {
        // There is nothing to parse, so the poller drops this monitor on the first response pass.
        return true
    }

    private fun notifyStatusChanged(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // A null previous status means this is the first update, which always notifies. For
        // example, false then false stays silent, while false then true reports true.
        if (prevStatus == null || (prevStatus.drawerOpenCloseSignal != nextStatus.drawerOpenCloseSignal)) {
            notifyDrawerState(nextStatus.drawerOpenCloseSignal)
        }
    }

    private fun notifyDrawerState(openState: Boolean) {
        if (drawerDelegate != null) {
            Logger.of(this).log {
                Logger.formatArguments(openState)
            }
        }

        drawerDelegate?.onOpenCloseSignalSwitched(openState)
    }
}
