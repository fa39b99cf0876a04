/*
 * Creates LogEntry objects tagged with the calling code's class, method and line, which it finds
 * by walking the current thread's stack. It also builds prefixed message strings for arguments,
 * exceptions, written bytes, received bytes and printer status, using ObjectDumper.formatValue for
 * each. Several methods are aliases that produce identical text.
 */
package com.starmicronics.stario10.log

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.util.ObjectDumper

internal class Logger {
    companion object {
        // Returns the first stack frame that follows the logger's own frames.
        private fun findCallerElement(): StackTraceElement? {
            // The fold carries whether the previous frame belonged to Logger and returns early at
            // the first later frame that does not. Frames before the first Logger frame are passed
            // over because the flag starts false. The prefix test also matches nested classes such
            // as the companion object.
            Thread.currentThread().stackTrace.fold(false) {
                previousWasLogger, element ->
                val isLogger = element.className.startsWith("com.starmicronics.stario10.log.Logger")

                if (previousWasLogger && !isLogger) return element

                isLogger
            }
            return null
        }

        fun of(sender: Any): LogEntry {
            val callerElement = findCallerElement()
            return LogEntry(
                sender,
                callerElement?.className ?: "Unknown",
                callerElement?.methodName ?: "Unknown",
                callerElement?.lineNumber ?: 0
            )
        }

        fun formatArguments(vararg args: Any?): String {
            // With no arguments the result is an empty string; otherwise it is "Parameter - "
            // followed by each formatted value, joined by ", ".
            return args.map { ObjectDumper.formatValue(it) }.takeIf { it.isNotEmpty() }?.let { entries ->
                "Parameter - ${entries.joinToString(", ")}"
            } ?: ""
        }

        /**
         * Both aliases return exactly what formatArguments returns.
         */
        fun argumentsMessage(vararg args: Any?): String = formatArguments(*args)
        fun logMessage(vararg args: Any?): String = formatArguments(*args)

        fun describe(error: Exception): String {
            return "Error - ${ObjectDumper.formatValue(error)}"
        }

        /**
         * Both aliases return exactly what describe returns.
         */
        fun exceptionToString(error: Exception): String = describe(error)
        fun exceptionMessage(error: Exception): String = describe(error)

        fun formatWrite(data: List<Byte>): String {
            return "Write - ${ObjectDumper.formatValue(data)}"
        }

        fun formatReceived(data: List<Byte>): String {
            return "Received - ${ObjectDumper.formatValue(data)}"
        }

        fun describeStatus(status: StarPrinterStatus): String {
            return "Status - ${ObjectDumper.formatValue(status)}"
        }
    }
}
