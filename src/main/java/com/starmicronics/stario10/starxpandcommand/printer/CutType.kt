/*
 * Lists four cut choices: full and partial, each also in a direct form.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class CutType {
    Full,
    Partial,
    FullDirect,
    PartialDirect
}
