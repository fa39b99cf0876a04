package com.starmicronics.stario10.commandparser

internal interface Parser {
    val buffer: List<Byte>

    /**
     * Only the first dataLength entries of data are examined.
     */
    fun parse(data: List<Byte>, dataLength: Int): ParseResult
}
