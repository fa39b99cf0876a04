/*
 * Turns black mark handling on or off, at a given position.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class BlackMarkParameter(val enable: Boolean, val position: BlackMarkPosition)
