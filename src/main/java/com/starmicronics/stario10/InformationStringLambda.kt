/*
 * Builds labelled printer information text when invoked; its toString logs a reserved-parameter
 * warning.
 */
package com.starmicronics.stario10

internal class InformationStringLambda(private val information: StarPrinterInformation) : () -> String {
    override fun invoke(): String {
        return "information - " + information.toString()
    }
}
