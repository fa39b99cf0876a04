/*
 * Buzzer drive settings: channel and repeat are fixed at construction, while on and off times
 * default to 200 and change through chainable setters.
 */
package com.starmicronics.stario10.starxpandcommand.buzzer

class DriveParameter(val channel: Channel, val repeat: Int) {
    var onTime: Int = 200
        private set
    var offTime: Int = 200
        private set

    fun setOnTime(onTime: Int): DriveParameter = apply { this.onTime = onTime }
    fun setOffTime(offTime: Int): DriveParameter = apply { this.offTime = offTime }
}
