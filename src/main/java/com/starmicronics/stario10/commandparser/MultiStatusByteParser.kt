/*
 * Decodes four consecutive status bytes, one for each entry of the status pattern, into a
 * StarPrinterStatus kept between calls. The bytes getter builds a new request on each access: the
 * start bytes followed by a data request per pattern entry, so the reply bytes come in pattern
 * order. The status getter throws until at least one byte has been decoded.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.command.ConfigCommands
import com.starmicronics.stario10.command.SettingCommands
import com.starmicronics.stario10.util.BitFlags

class MultiStatusByteParser : Parser {
    override val bytes
        get() =  mutableListOf<Byte>().apply {
            addAll(ConfigCommands.ThresholdCommands.startBytes.toList())
            _statusPattern.forEach {
                addAll(SettingCommands.DataCommands.buildDataBytes(it).toList())
            }
        }

    /**
     * Created once and then updated in place, so each parse overwrites fields on the same object.
     */
    private var _status: StarPrinterStatus? = null

    val status: StarPrinterStatus
        get() = _status ?: throw IllegalStateException("Parse is not succeeded.")

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        if (length == 0) return ParseResult(ParseState.Incomplete)

        for ((loopCount, nParameter) in _statusPattern.withIndex()) {
            // With length 3 the fourth byte is missing, so Incomplete is returned after the first
            // three bytes have already been written into the status.
            if (length - 1 < loopCount) {
                return ParseResult(ParseState.Incomplete)
            }

            // A byte that fails the check ends the parse with Failure, and the fields from earlier
            // bytes stay set.
            if (!isValidStatusByte(data[loopCount])) {
                return ParseResult(ParseState.Failure)
            }
            _status = (_status ?: StarPrinterStatus()).apply {
                val status = this
                when (nParameter.toInt()) {
                    0x01 -> {
                        status.drawerOpenCloseSignal =
                            BitFlags(data[loopCount]).contains(BitFlags.bit4)

                        status.hasError = BitFlags(data[loopCount]).contains(BitFlags.bit8)
                    }

                    0x02 -> {
                        status.coverOpen = BitFlags(data[loopCount]).contains(BitFlags.bit4)
                        status.detailInternal.unrecoverableError =
                            BitFlags(data[loopCount]).contains(BitFlags.bit64)
                    }

                    0x03 -> {
                        status.detailInternal.paperSeparatorError =
                            BitFlags(data[loopCount]).contains(BitFlags.bit4)

                        status.detailInternal.cutterError =
                            BitFlags(data[loopCount]).contains(BitFlags.bit8)

                        status.detailInternal.unrecoverableError =
                            BitFlags(data[loopCount]).contains(BitFlags.bit32)
                    }

                    0x04 -> {
                        status.paperNearEmpty = BitFlags(data[loopCount]).contains(BitFlags.bit8)
                        status.paperEmpty = BitFlags(data[loopCount]).contains(BitFlags.bit64)
                    }

                    else -> {}
                }
            }
        }

        // The status starts at offset 0 of the given data; CompositeParser passes a shifted
        // sublist to try other offsets.
        return ParseResult(ParseState.Success, Range(0, _statusPattern.count()))
    }

    companion object {
        private val _statusPattern = listOf<Byte>(0x01, 0x02, 0x03, 0x04)

        /**
         * Used by parse to reject each reply byte that is not a status byte before it is decoded.
         */
        fun isValidStatusByte(value: Byte): Boolean {
            return BitFlags(value).contains(BitFlags.bit1).not() &&
                    BitFlags(value).contains(BitFlags.bit16) &&
                    BitFlags(value).contains(BitFlags.bit128).not()
        }
    }
}
