/*
 * Selects a logo to print by its key code string.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class LogoParameter(val keyCode: String)
