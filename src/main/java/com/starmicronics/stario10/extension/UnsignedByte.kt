/*
 * Reads a byte as an unsigned value from 0 to 255; for example -1 (0xFF) becomes 255.
 */
package com.starmicronics.stario10.extension

internal fun Byte.toUnsignedInt(): Int
    = toInt() and 0xFF
