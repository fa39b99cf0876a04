/*
 * Log severity; info is its only constant and is what LogEntry.log passes.
 */
package com.starmicronics.stario10.log

internal enum class LogLevel {
    info;
}
