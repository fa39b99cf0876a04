/*
 * Drawer open settings: a fixed channel and an on time that defaults to 200.
 */
package com.starmicronics.stario10.starxpandcommand.drawer

class OpenParameter(val channel: Channel) {
    var onTime: Int = 200
        private set

    fun setOnTime(onTime: Int): OpenParameter = apply { this.onTime = onTime }
}
