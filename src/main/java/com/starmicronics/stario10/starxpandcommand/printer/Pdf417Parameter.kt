/*
 * PDF417 settings around fixed content: column and line start at 0, module at 2, aspect at 3 and
 * level at Ecc1. Each setter changes one value and returns this object, so a single call chain
 * builds the whole setting.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class Pdf417Parameter(val content: String) {
    var column: Int = 0
        private set
    var line: Int = 0
        private set
    var module: Int = 2
        private set
    var aspect: Int = 3
        private set
    var level: Pdf417Level = Pdf417Level.Ecc1
        private set

    fun setColumn(column: Int): Pdf417Parameter = apply { this.column = column }
    fun setLine(line: Int): Pdf417Parameter = apply { this.line = line }
    fun setModule(module: Int): Pdf417Parameter = apply { this.module = module }
    fun setAspect(aspect: Int): Pdf417Parameter = apply { this.aspect = aspect }
    fun setLevel(level: Pdf417Level): Pdf417Parameter = apply { this.level = level }
}
