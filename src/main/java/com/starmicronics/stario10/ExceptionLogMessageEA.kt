/*
 * Defers formatting an invalid-operation exception through Logger.exceptionMessage until this
 * function is invoked.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.log.Logger

internal class ExceptionLogMessageEA(private val exception: StarIO10InvalidOperationException) : () -> String {
    override fun invoke(): String {
        return Logger.exceptionMessage(exception)
    }
}
