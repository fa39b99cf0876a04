/*
 * Produces log entries tagged with the calling class, method and line, plus labelled text for
 * parameters, errors, byte traffic and printer status. createEntry finds the caller by scanning
 * the current stack past Logger frames, and each format helper puts a fixed label before the
 * ValueFormatter.describe output.
 */
package com.starmicronics.stario10.log

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.util.ValueFormatter

class Logger {
    companion object {
        // Returns the first stack frame that follows the Logger's own frames, i.e. the caller.
        private fun callerElement(): StackTraceElement? {
            // The prefix match also covers the companion class Logger$Companion, so frames from
            // both count as the Logger's own.
            val packageName = "com.starmicronics.stario10.log.Logger"
            var foundThisFile = false

            Thread.currentThread().stackTrace.forEach { element ->
                if (element.className.startsWith(packageName)) {
                    foundThisFile = true
                    return@forEach
                }

                // Frames above the first Logger frame, such as getStackTrace itself, are skipped
                // until a Logger frame has been seen.
                if (foundThisFile) {
                    return element
                }
            }

            return null
        }

        fun createEntry(sender: Any): LogEntry {
            val element = callerElement()
            return LogEntry(
                sender = sender,
                className = element?.className ?: "Unknown",
                methodName = element?.methodName ?: "Unknown",
                lineNumber = element?.lineNumber ?: 0,
            )
        }

        fun formatParameters(vararg args: Any): String {
            val result = args.map { ValueFormatter.describe(it) }.toMutableList()
            // With no arguments the result is an empty string rather than a bare "Parameter - "
            // label.
            if (result.isEmpty()) {
                return ""
            }

            return "Parameter - " + result.joinToString(", ")
        }

        fun formatError(e: Exception): String {
            return "Error - " + ValueFormatter.describe(e)
        }

        fun formatWrite(data: List<Byte>): String {
            return "Write - " + ValueFormatter.describe(data)
        }

        fun formatReceived(data: List<Byte>): String {
            return "Received - " + ValueFormatter.describe(data)
        }

        fun formatStatus(status: StarPrinterStatus): String {
            return "Status - " + ValueFormatter.describe(status)
        }
    }
}
