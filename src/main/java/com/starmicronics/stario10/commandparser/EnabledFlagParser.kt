/*
 * A CommandParser whose isEnabled always reports true.
 */
package com.starmicronics.stario10.commandparser

internal class EnabledFlagParser : CommandParser () {
    private val enabled = true
    override fun isEnabled(): Boolean {
        return enabled
    }
}
