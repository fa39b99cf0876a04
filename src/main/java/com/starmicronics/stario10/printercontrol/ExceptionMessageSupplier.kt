/*
 * Accepts any StarIO10Exception and converts the one captured at construction with
 * Logger.exceptionToString when invoked.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.log.Logger

internal class ExceptionMessageSupplier(private val exception: StarIO10Exception) : () -> String {

    override fun invoke(): String {
        return Logger.exceptionToString(exception)
    }
}
