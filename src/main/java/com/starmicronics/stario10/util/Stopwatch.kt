/*
 * Measures wall-clock milliseconds between start and stop. A start time of -1 means unstarted, and
 * elapsed time is then 0. A stop time of -1 means running, and elapsed time is measured live.
 * Calling start while running keeps the original start, whereas restart always resets it.
 */
package com.starmicronics.stario10.util

internal class Stopwatch {

    private var startTime: Long = -1
    private var stopTime: Long = -1
    private var running: Boolean = false

    private fun markStart() {
        startTime = System.currentTimeMillis()
        stopTime = -1
        running = true
    }

    private fun markStop() {
        stopTime = System.currentTimeMillis()
        running = false
    }

    val elapsedMillis: Long
        @Synchronized get() {
            if (startTime < 0) return 0
            if (stopTime < 0) return System.currentTimeMillis() - startTime
            return stopTime - startTime
        }

    fun elapsed(): Long = elapsedMillis

    @Synchronized
    fun start() {
        if (!running) markStart()
    }

    @Synchronized
    fun restart() {
        markStart()
    }

    @Synchronized
    fun reset() {
        markStop()
        // With startTime at -1, elapsedMillis returns 0 whatever stopTime holds.
        startTime = -1
    }

    @Synchronized
    fun stop() {
        if (running) markStop()
    }
}
