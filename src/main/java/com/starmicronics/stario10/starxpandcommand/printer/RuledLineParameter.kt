/*
 * A ruled line at x with a given width, with thickness 0.1 and single style unless changed through
 * chaining setters.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class RuledLineParameter(val x: Double, val width: Double) {
    var thickness: Double = 0.1
        private set
    var lineStyle: LineStyle = LineStyle.Single
        private set

    fun setThickness(thickness: Double): RuledLineParameter = apply { this.thickness = thickness }
    fun setLineStyle(lineStyle: LineStyle): RuledLineParameter = apply { this.lineStyle = lineStyle }
}
