/*
 * A CommandParser whose isEnabled always reports false.
 */
package com.starmicronics.stario10.commandparser

internal class DisabledFlagParser : CommandParser() {
    private var enabled = false
        get() = field
    override fun isEnabled (): Boolean {
        return enabled
    }
}
