package com.starmicronics.stario10.commandparser

import android.util.Range

/**
 * Define result data of parsing.
 */
data class ParseResult(val status: ParseState, val range: Range<Int> = Range(-1, -1))
