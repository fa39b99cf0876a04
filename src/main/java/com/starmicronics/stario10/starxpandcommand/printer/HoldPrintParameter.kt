/*
 * A single flag that turns hold print on or off.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class HoldPrintParameter(val enable: Boolean)
