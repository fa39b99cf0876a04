/*
 * Command emulations that a printer's information can report; the tests read it after open.
 */
package com.starmicronics.stario10

enum class StarPrinterEmulation {
    Unknown,
    StarPRNT,
    StarLine,
    StarGraphic,
    StarDot,
    EscPos,
    EscPosMobile
}
