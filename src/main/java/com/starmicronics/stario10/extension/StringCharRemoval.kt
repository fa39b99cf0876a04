/*
 * Removes every occurrence of the character whose code is the given byte, converted through Int to
 * Char.
 */
package com.starmicronics.stario10.extension

internal fun String.removeChar(charCode: Byte): String =
    replace(charCode.toInt().toChar().toString(), "")
