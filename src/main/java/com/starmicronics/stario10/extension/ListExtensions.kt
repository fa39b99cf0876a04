/*
 * Removes the elements from fromIndex inclusive to toIndex exclusive by clearing a subList view,
 * which writes through to this list.
 */
package com.starmicronics.stario10.extension

fun <T> MutableList<T>.removeRange(fromIndex: Int, toIndex: Int) {
    subList(fromIndex, toIndex).clear()
}
