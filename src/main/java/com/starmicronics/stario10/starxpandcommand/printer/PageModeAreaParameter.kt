/*
 * Position and size of a page mode area, given as Doubles.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class PageModeAreaParameter(val x: Double, val y: Double, val width: Double, val height: Double)
