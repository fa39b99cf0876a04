/*
 * Reads a printer status that may be mixed with ETB counter blocks. Every ETB block is cut out of
 * a copy of the buffer, and the remaining bytes are then scanned for the multi-byte status. The
 * status getter returns the status parser's result with the last parsed ETB counter attached. Both
 * inner parsers keep their state between calls.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.extension.removeRange

class CompositeParser : Parser {
    private val _statusParser: MultiStatusByteParser = MultiStatusByteParser()
    private val _etbParser: EtbCounterParser = EtbCounterParser()

    override val bytes = _statusParser.bytes

    val status: StarPrinterStatus
        get() = _statusParser.status.apply {
            // If no counter has been parsed the getter throws; the exception is swallowed, so the
            // status comes back with its counter unchanged.
            try {
                detailInternal.etbCounter = _etbParser.etbCounter
            } catch (ex: Exception) { }
        }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        var parseResult = ParseResult(ParseState.Incomplete)
        var dataForParsingStatus = data
        var dataForParsingStatusLength = length
        val removedRanges = mutableListOf<Range<Int>>()

        var etbParseResult = _etbParser.parse(
            data = dataForParsingStatus,
            length = dataForParsingStatusLength
        )

        // Strip every ETB block before the status bytes are parsed.
        while (etbParseResult.status == ParseState.Success) {
            // Each range is relative to the copy as already shortened by earlier removals.
            removedRanges.add(etbParseResult.range)
            dataForParsingStatus = dataForParsingStatus.toMutableList().also {
                it.removeRange(
                    etbParseResult.range.lower,
                    etbParseResult.range.upper
                )
            }

            dataForParsingStatusLength -=
                (etbParseResult.range.upper - etbParseResult.range.lower)

            etbParseResult = _etbParser.parse(
                data = dataForParsingStatus,
                length = dataForParsingStatusLength
            )
        }

        if (etbParseResult.status != ParseState.Success &&
            dataForParsingStatusLength > 0) {
            // Offsets whose byte fails the status check are skipped, and the first offset that
            // gives Success or Incomplete ends the scan.
            for (i in 0 until dataForParsingStatusLength) {
                parseResult = _statusParser.parse(
                    data = dataForParsingStatus.subList(i, dataForParsingStatus.size),
                    length = dataForParsingStatusLength - i
                )

                if (parseResult.status == ParseState.Failure) continue

                // The status range is relative to the stripped copy at i. Its end is mapped back to
                // data by adding the ETB blocks removed before it, so those are consumed as well.
                if (parseResult.status == ParseState.Success) {
                    var end = i + parseResult.range.upper
                    // Example: an 8-byte ETB block at 0 followed by 4 status bytes leaves a 4-byte
                    // copy. The status ends at 4, and the removed range starts before that, so the
                    // end becomes 12.
                    removedRanges.asReversed().forEach { if (it.lower < end) end += it.upper - it.lower }
                    parseResult = ParseResult(ParseState.Success, Range(0, end))
                }
                break
            }

            // If every offset failed, the caller is told to wait for more bytes instead.
            if (parseResult.status == ParseState.Failure) {
                return ParseResult(ParseState.Incomplete)
            }
        }

        return parseResult
    }
}
