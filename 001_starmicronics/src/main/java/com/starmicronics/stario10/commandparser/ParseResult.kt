package com.starmicronics.stario10.commandparser

import android.util.Range

/**
 * Define result data of parsing.
 */
internal data class ParseResult(val state: ParseState, val range: Range<Int> = Range(-1, -1))
