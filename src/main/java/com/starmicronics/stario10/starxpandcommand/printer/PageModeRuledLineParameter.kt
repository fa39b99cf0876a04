/*
 * A page mode line from a start point to an end point, with thickness 0.1 and single style unless
 * changed through the chaining setters.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class PageModeRuledLineParameter(val xStart: Double, val yStart: Double, val xEnd: Double, val yEnd: Double) {
    var thickness: Double = 0.1
        private set
    var lineStyle: LineStyle = LineStyle.Single
        private set

    fun setThickness(thickness: Double): PageModeRuledLineParameter = apply { this.thickness = thickness }
    fun setLineStyle(lineStyle: LineStyle): PageModeRuledLineParameter = apply { this.lineStyle = lineStyle }
}
