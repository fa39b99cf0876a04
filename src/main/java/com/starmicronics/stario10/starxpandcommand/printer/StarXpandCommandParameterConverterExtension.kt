package com.starmicronics.stario10.starxpandcommand.printer

import com.starmicronics.stario10.starxpandcommand.StarXpandCommandParameterConverter
import com.starmicronics.stario10.starxpandcommand.presenter.LedType

/**
 * An extension function that converts a presenter LedType value to its command parameter string.
 * @return The parameter string for the given LedType value.
 * @throws NullPointerException If the LedType value has no mapping.
 */
fun StarXpandCommandParameterConverter.Companion.convert(value: LedType): String {
    // The map is rebuilt on each call; a value outside these three keys gives null, which the
    // elvis turns into a NullPointerException.
    return mapOf(
        LedType.Error to "Error",
        LedType.Holding to "Holding",
        LedType.Idle to "Idle",
    )[value]
        ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
}

/**
 * An extension function that converts a bezel LedType value to its command parameter string.
 * @return The parameter string for the given LedType value.
 * @throws NullPointerException If the LedType value has no mapping.
 */
fun StarXpandCommandParameterConverter.Companion.convert(value: com.starmicronics.stario10.starxpandcommand.bezel.LedType): String {
    // This is the same mapping as the presenter overload, but keyed by the separate bezel LedType,
    // so each enum needs its own table.
    return mapOf(
        com.starmicronics.stario10.starxpandcommand.bezel.LedType.Error to "Error",
        com.starmicronics.stario10.starxpandcommand.bezel.LedType.Holding to "Holding",
        com.starmicronics.stario10.starxpandcommand.bezel.LedType.Idle to "Idle",
    )[value]
        ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
}
