/*
 * An immutable pair of width and height for a magnification setting.
 */
package com.starmicronics.stario10.starxpandcommand

class MagnificationParameter(val width: Int, val height: Int)
