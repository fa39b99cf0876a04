/*
 * Defers building the argument log text for a byte list until invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class ByteListLogMessageY(private val bytes: List<Byte>) : () -> String {
    override fun invoke(): String {
        return Logger.argumentsMessage(bytes)
    }
}
