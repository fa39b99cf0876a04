/*
 * An x and y position for display output, fixed at construction.
 */
package com.starmicronics.stario10.starxpandcommand.display

class PositionParameter(val x: Int, val y: Int)
