package com.starmicronics.stario10.extension

/**
 * Masks the sign bits, so (-1).toByte() gives 255.
 */
internal val Byte.unsigned: Int
    get() = toInt() and 0xFF
