/*
 * A StatusParser whose isStrict check always reports true.
 */
package com.starmicronics.stario10.commandparser

class EnabledFlag : StatusParser() {
    private val enabled: Boolean = true

    override fun isStrict(): Boolean {
        return enabled
    }
}
