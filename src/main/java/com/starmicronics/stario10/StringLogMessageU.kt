/*
 * Defers formatting a string argument through Logger.argumentsMessage until invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class StringLogMessageU(private val text: String) : () -> String {
    override fun invoke(): String {
        return Logger.argumentsMessage(text)
    }
}
