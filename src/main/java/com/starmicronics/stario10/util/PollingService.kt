/*
 * Base for background loops that can be started, stopped and restarted, one at a time. A subclass
 * supplies prepare and runLoop. start, under a lock, waits for any cancelled loop to finish and
 * refuses if one is still running. It then calls prepare and launches runLoop on the default
 * dispatcher with a freshly reset CancellationToken. stop only sets that token, so a loop ends
 * when runLoop sees the token or returns, and isRunning drops back to false at that point.
 */
package com.starmicronics.stario10.util

import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.log.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal abstract class PollingService {

    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, so later starts can
     * still launch.
     */
    protected val job = SupervisorJob()
    protected val scope = CoroutineScope(Dispatchers.Default + job)

    private val lock = Any()
    private val token = CancellationToken()

    private var running = false

    /**
     * A negative value means no automatic stop; zero or more schedules the token to cancel that
     * many milliseconds after start.
     */
    protected var delayMillis: Int = -1

    protected var isRunning: Boolean
        get() = running
        set(value) {
            running = value
        }

    // True while a cancelled loop has not finished yet.
    protected val isLooping: Boolean
        get() = isRunning && token.isCancelled()

    /**
     * Wait for polling stop (or stopping timeout).
     *
     * @param timeout Timeout of milliseconds.
     */
    private fun waitForStop(timeout: Int) {
        val delay = 10
        val stopwatch = Stopwatch()

        stopwatch.start()

        // Polls every 10 ms. A loop that is running but not cancelled ends the wait at once and is
        // then rejected by start. The lock is held meanwhile, so calls to stop block until this
        // returns.
        while (isLooping) {
            if (timeout <= stopwatch.elapsedMillis) {
                val e = StarIO10UnknownException("Unknown error.")
                Logger.of(this).log { Logger.describe(e) }

                throw e
            }

            Thread.sleep(delay.toLong())
        }
    }

    protected abstract fun prepare()

    protected abstract suspend fun runLoop(cancellationToken: CancellationToken)

    protected fun start() {
        synchronized(lock) {
            waitForStop(10000)

            if (isRunning) {
                val e = StarIO10InvalidOperationException("Already started.")
                Logger.of(this).log { Logger.describe(e) }

                throw e
            }

            prepare()

            isRunning = true

            // Clears a cancel left by the previous stop or timeout and drops its pending timer, so
            // the new loop does not begin already cancelled.
            token.reset()

            if (0 <= delayMillis) {
                token.scheduleCancel(delayMillis.toLong())
            }

            scope.launch {
                // Runs whether runLoop returns or throws, so a failed loop can be started again.
                try {
                    runLoop(token)
                } finally {
                    isRunning = false
                }
            }
        }
    }

    protected fun stop() {
        synchronized(lock) {
            token.cancel()
        }
    }
}
