/*
 * A single flag that turns label handling on or off.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class LabelParameter(val enable: Boolean)
