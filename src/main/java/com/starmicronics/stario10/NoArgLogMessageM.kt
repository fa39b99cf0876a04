/*
 * Supplies a log message from Logger.logMessage, computed only when invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class NoArgLogMessageM : () -> String {
    override fun invoke(): String {
        return Logger.logMessage()
    }
}
