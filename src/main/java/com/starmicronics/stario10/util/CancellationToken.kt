package com.starmicronics.stario10.util

import java.util.Timer
import java.util.TimerTask

internal class CancellationToken {

    // Made only when a cancel is scheduled, so a token that never schedules one starts no thread.
    private var timer: Timer? = null

    private fun markCancelled() {
        cancelled = true
    }

    @Volatile private var cancelled: Boolean = false

    fun isCancelled(): Boolean = cancelled

    fun reset() {
        // A cancelled Timer cannot take new tasks, so the next scheduleCancel makes a fresh one;
        // this also drops any pending scheduled cancel.
        timer?.cancel()
        timer = null

        cancelled = false
    }

    fun cancel() {
        markCancelled()
    }

    /**
     * Makes isCancelled() true after timeMillis on the timer thread unless reset() runs first.
     */
    fun scheduleCancel(timeMillis: Long) {
        val timer = timer ?: Timer().also { timer = it }
        timer.schedule(object : TimerTask() {
            override fun run() {
                markCancelled()
            }
        }, timeMillis)
    }
}
