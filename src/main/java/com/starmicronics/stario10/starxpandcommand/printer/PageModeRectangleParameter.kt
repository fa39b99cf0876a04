/*
 * A page mode rectangle with a fixed position and size. Thickness defaults to 0.1, line style to
 * Single, roundCorner to false and cornerRadius to 0.0. Each setter changes one field and returns
 * this object for chaining. roundCorner and cornerRadius are separate fields, each set on its own.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class PageModeRectangleParameter(val x: Double, val y: Double, val width: Double, val height: Double) {
    var thickness: Double = 0.1
        private set
    var lineStyle: LineStyle = LineStyle.Single
        private set
    var roundCorner: Boolean = false
        private set
    var cornerRadius: Double = 0.0
        private set

    fun setThickness(thickness: Double): PageModeRectangleParameter = apply { this.thickness = thickness }
    fun setLineStyle(lineStyle: LineStyle): PageModeRectangleParameter = apply { this.lineStyle = lineStyle }
    fun setRoundCorner(roundCorner: Boolean): PageModeRectangleParameter = apply { this.roundCorner = roundCorner }
    fun setCornerRadius(cornerRadius: Double): PageModeRectangleParameter = apply { this.cornerRadius = cornerRadius }
}
