/*
 * Barcode settings: content and symbology are fixed at construction, while barDots (2),
 * barRatioLevel (Level0), height (8.0) and printHri (false) start at their defaults. Each setter
 * changes one value and returns this object, so calls chain.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class BarcodeParameter(val content: String, val symbology: BarcodeSymbology) {
    var barDots: Int = 2
        private set
    var barRatioLevel: BarcodeBarRatioLevel = BarcodeBarRatioLevel.Level0
        private set
    var height: Double = 8.0
        private set
    var printHri: Boolean = false
        private set

    fun setBarDots(barDots: Int): BarcodeParameter = apply { this.barDots = barDots }
    fun setBarRatioLevel(barRatioLevel: BarcodeBarRatioLevel): BarcodeParameter = apply { this.barRatioLevel = barRatioLevel }
    fun setHeight(height: Double): BarcodeParameter = apply { this.height = height }
    fun setPrintHri(printHri: Boolean): BarcodeParameter = apply { this.printHri = printHri }
}
