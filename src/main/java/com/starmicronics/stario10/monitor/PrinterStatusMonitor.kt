/*
 * Turns successive printer status snapshots into delegate callbacks, firing one only when a
 * watched flag differs from the previous snapshot. updateStatus runs the error, paper-empty,
 * paper-near-empty and cover checks in that fixed order against the stored previous status. It
 * then stores the new status, so the next call compares against it. On the first call there is no
 * previous status, so each check reports the current state. The monitor is always enabled, exposes
 * an empty data list and accepts every response.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.log.Logger

class PrinterStatusMonitor(private val printerDelegate: PrinterDelegate?): StatusMonitor {
    /**
     * Null until the first updateStatus call, and null makes every dispatch treat its flag as
     * changed.
     */
    private var previousStatus: StarPrinterStatus? = null

    // Always enabled.
    override val isEnabled: Boolean
        get() = true

    override val data: List<Byte>
        get()= responseData

    override fun updateStatus(status: StarPrinterStatus) {
        val prevStatus = previousStatus

        dispatchErrorState(prevStatus, status)
        dispatchPaperEmptyState(prevStatus, status)
        dispatchPaperNearEmptyState(prevStatus, status)
        dispatchCoverState(prevStatus, status)

        // Stored only after all four dispatches, so each one compares against the same earlier
        // snapshot.
        previousStatus = status
    }

    override fun acceptResponse(response: List<Byte>)= true

    private fun dispatchErrorState(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // Example: a previous hasError of false and a next of true calls onError; a further true
        // snapshot calls nothing; a false one after that calls onReady.
        if ((prevStatus == null) || (prevStatus.hasError != nextStatus.hasError)) {
            if (nextStatus.hasError) {
                notifyError()
            } else {
                notifyReady()
            }
        }
    }

    private fun dispatchPaperEmptyState(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if ((prevStatus == null) || (prevStatus.paperEmpty != nextStatus.paperEmpty)) {
            if (nextStatus.paperEmpty) {
                notifyPaperEmpty()
            } else {
                notifyPaperReady()
            }
        }
    }

    private fun dispatchPaperNearEmptyState(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        // Only the rise to near-empty is reported; going from true to false fires no callback.
        if ((prevStatus == null) || (prevStatus.paperNearEmpty != nextStatus.paperNearEmpty)) {
            if (nextStatus.paperNearEmpty) {
                notifyPaperNearEmpty()
            }
        }
    }

    private fun dispatchCoverState(prevStatus: StarPrinterStatus?, nextStatus: StarPrinterStatus) {
        if ((prevStatus == null) || (prevStatus.coverOpen != nextStatus.coverOpen)) {
            if (nextStatus.coverOpen) {
                notifyCoverOpened()
            } else {
                notifyCoverClosed()
            }
        }
    }

    private fun notifyReady() {
        // Logging runs only when a delegate is present, the same condition as the callback below.
        printerDelegate?.run { Logger.of(this@PrinterStatusMonitor).log {
            Logger.formatArguments()
        } }

        printerDelegate?.onReady()
    }

    private fun notifyError() {
        printerDelegate?.run { Logger.of(this@PrinterStatusMonitor).log {
            Logger.formatArguments()
        } }

        printerDelegate?.onError()
    }

    private fun notifyPaperReady() {
        printerDelegate?.run { Logger.of(this@PrinterStatusMonitor).log {
            Logger.formatArguments()
        } }

        printerDelegate?.onPaperReady()
    }

    private fun notifyPaperNearEmpty() {
        printerDelegate?.run { Logger.of(this@PrinterStatusMonitor).log {
            Logger.formatArguments()
        } }

        printerDelegate?.onPaperNearEmpty()
    }

    private fun notifyPaperEmpty() {
        printerDelegate?.run { Logger.of(this@PrinterStatusMonitor).log {
            Logger.formatArguments()
        } }

        printerDelegate?.onPaperEmpty()
    }

    private fun notifyCoverOpened() {
        printerDelegate?.run { Logger.of(this@PrinterStatusMonitor).log {
            Logger.formatArguments()
        } }

        printerDelegate?.onCoverOpened()
    }

    private fun notifyCoverClosed() {
        printerDelegate?.run { Logger.of(this@PrinterStatusMonitor).log {
            Logger.formatArguments()
        } }

        printerDelegate?.onCoverClosed()
    }

    /**
     * Always empty, so data reports no bytes.
     */
    private val responseData: List<Byte> = listOf()  // Initialize response data with empty
}
