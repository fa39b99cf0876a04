/*
 * A StatusParser whose isStrict check always reports false.
 */
package com.starmicronics.stario10.commandparser

class DisabledFlag : StatusParser() {
    private val enabled: Boolean = false

    override fun isStrict(): Boolean {
        return enabled
    }
}
