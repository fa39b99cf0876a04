/*
 * Renders a captured unknown exception to text by delegating to Logger.exceptionToString on every
 * invocation.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.log.Logger

internal class UnknownExceptionMessageSupplier(private val exception: StarIO10UnknownException) : () -> String {

    override fun invoke(): String {
        return Logger.exceptionToString(exception)
    }
}
