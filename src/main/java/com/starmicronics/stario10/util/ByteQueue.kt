package com.starmicronics.stario10.util

import android.util.Range
import com.starmicronics.stario10.extension.removeRange

/**
 * Thread-safe queue with a bounded capacity.
 */
class ByteQueue<T>(maxSize: Int = 65535) {

    /**
     * Every method that takes both locks takes bufferLock before stateLock; keep that order
     * everywhere to avoid deadlock.
     */
    private val bufferLock = Any()
    private val stateLock = Any()

    private val items: MutableList<T> = arrayListOf()

    // Index of the first unread item in items.
    private var readOffset = 0

    /**
     * Removes items at absolute indexes [lower, upper) and keeps readOffset on the same unread
     * item, or moves it to lower if that item was removed. Example: with readOffset 5, dropping
     * [0, 3) leaves readOffset 2, and dropping [0, 8) leaves 0.
     */
    private fun dropRange(range: Range<Int>) {
        synchronized(bufferLock) {
            synchronized(stateLock) {
                items.removeRange(range.lower, range.upper)
                if (range.lower <= readOffset && readOffset < range.upper) {
                    readOffset = range.lower
                } else if (range.upper - 1 < readOffset) {
                    readOffset -= range.upper - range.lower
                }
            }
        }
    }

    /**
     * Size of the queue.
     */
    fun size(): Int {
        synchronized(stateLock) {
            return items.size - readOffset
        }
    }

    fun add(value: T) {
        addAll(listOf(value))
    }

    /**
     * Appends a series of values to the queue and will possibly drop items at the front of the queue if exceeding capacity.
     *
     * @param values Values to be added to the queue.
     */
    fun addAll(values: Collection<T>) {
        synchronized(bufferLock) {
            synchronized(stateLock) {
                // Drops the oldest items, read or unread, so the size after adding equals
                // capacity. Example: capacity 10, 8 items and 5 new values drops [0, 3).
                if (capacity < items.size + values.size) {
                    dropRange(Range(0, items.size + values.size - capacity))
                }
                items.addAll(values)
            }
        }
    }

    fun poll(): T? {
        return take(count = 1).firstOrNull()
    }

    /**
     * Reads the requested number of items from the front of the queue and removes them.
     *
     * @param count Number of values to be read from queue.
     * @return The values read from the front of the queue.
     */
    fun take(count: Int): Collection<T> {
        synchronized(bufferLock) {
            synchronized(stateLock) {
                val readBuffer = peek(count)
                // Taken items are not removed; they stay in items until an overflow drop or
                // clear().
                readOffset += readBuffer.size
                return readBuffer
            }
        }
    }

    fun takeRange(range: Range<Int>): Collection<T> {
        synchronized(bufferLock) {
            synchronized(stateLock) {
                val readBuffer = sliceRange(range)
                discardRange(range)
                return readBuffer
            }
        }
    }

    fun peekAll(): Collection<T> {
        synchronized(stateLock) {
            // items.size is never below the unread count, so peek clamps it and every unread item
            // is returned.
            return peek(count = items.size)
        }
    }

    /**
     * range is relative to the first unread item; subList throws if it runs past the unread items.
     */
    fun sliceRange(range: Range<Int>): Collection<T> {
        val itemsAsList = peekAll().toList()
        return itemsAsList.subList(range.lower, range.upper)
    }

    /**
     * Reads the requested number of items from the front of the queue.
     *
     * @param count Number of values to be read from queue.
     * @return The values read from the front of the queue.
     */
    fun peek(count: Int): Collection<T> {
        synchronized(stateLock) {
            val availableCount = items.size - readOffset
            val readCount = if (availableCount < count) availableCount else count
            if (readCount == 0) return emptyList()
            val readBuffer = items.slice(readOffset until readOffset + readCount)
            return readBuffer
        }
    }

    /**
     * The maximum capacity of the queue.
     */
    var capacity: Int = maxSize

    /**
     * Empties the queue.
     */
    fun clear() {
        synchronized(bufferLock) {
            synchronized(stateLock) {
                items.clear()
                readOffset = 0
            }
        }
    }

    fun discardRange(range: Range<Int>) {
        synchronized(bufferLock) {
            synchronized(stateLock) {
                // Indexes are relative to readOffset, which stays put, so later items move up into
                // the gap.
                items.removeRange(readOffset + range.lower, readOffset + range.upper)
            }
        }
    }
}
