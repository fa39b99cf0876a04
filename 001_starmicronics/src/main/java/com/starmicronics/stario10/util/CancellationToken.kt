package com.starmicronics.stario10.util

import java.util.Timer
import java.util.TimerTask

internal class CancellationToken {

    private var timer: Timer = Timer()

    private fun markCancelled() {
        cancelled = true
    }

    private var cancelled: Boolean = false

    fun isCancelled(): Boolean = cancelled

    fun reset() {
        // A cancelled Timer cannot take new tasks, so a fresh one replaces it; this also drops any
        // pending scheduled cancel.
        timer.cancel()
        timer = Timer()

        cancelled = false
    }

    fun cancel() {
        markCancelled()
    }

    /**
     * Makes isCancelled() true after timeMillis on the timer thread unless reset() runs first.
     */
    fun scheduleCancel(timeMillis: Long) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                markCancelled()
            }
        }, timeMillis)
    }
}
