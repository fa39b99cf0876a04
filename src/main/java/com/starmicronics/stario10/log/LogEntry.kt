/*
 * Holds the caller details captured by Logger.of and writes one StarLogger line per message,
 * prefixed with the thread id, the sender's hash code, the class and the method. The message
 * lambda runs only when StarIO10Logger.isLogging is true, so the text is not built while logging
 * is off.
 */
package com.starmicronics.stario10.log

import com.starmicronics.stario10.StarIO10Logger
import com.starmicronics.starlogger.StarLogger

internal class LogEntry(
    private val sender: Any,
    private val className: String,
    private val methodName: String,
    private val lineNumber: Int
) {
    private fun logLazy(level: LogLevel, messageFactory: () -> String) {
        if (!isLoggable(level)) return
        write(level, messageFactory())
    }

    private fun write(level: LogLevel, message: String) {
        val header = "Thread: ${Thread.currentThread().id}, [${sender.hashCode()}] $className#$methodName $message"
        StarLogger.outputLog(header)
    }

    private fun isLoggable(level: LogLevel?): Boolean {
        // The level argument is ignored; the global flag alone decides whether anything is
        // written.
        return StarIO10Logger.isLogging
    }

    fun log(messageFactory: () -> String) {
        logLazy(LogLevel.info, messageFactory)
    }
}
