/*
 * Defers formatting an integer argument through Logger.argumentsMessage until invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class IntLogMessageI(private val value: Int) : () -> String {
    override fun invoke(): String {
        return Logger.argumentsMessage(value)
    }
}
