/*
 * Holds one argument exception and, each time it is invoked, renders it to text through
 * Logger.exceptionToString.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.log.Logger

internal class ArgumentExceptionLogSupplier(private val exception: StarIO10ArgumentException) : () -> String {

    override fun invoke(): String {
        return Logger.exceptionToString(exception)
    }
}
