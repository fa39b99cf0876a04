/*
 * Common contract for parsers: a byte list plus a parse of the first dataLength bytes.
 */
package com.starmicronics.stario10.commandparser

interface Parser {
    val bytes: List<Byte>

    fun parse(data: List<Byte>, dataLength: Int): ParseResult
}
