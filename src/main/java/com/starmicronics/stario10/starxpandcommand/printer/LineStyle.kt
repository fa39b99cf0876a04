/*
 * Single or double line style, shared by ruled lines and page mode rectangles.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class LineStyle { Single, Double }
