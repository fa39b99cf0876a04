/*
 * Decodes printer status frames from a byte stream. parse tries start positions in turn.
 * parseFrame checks that the frame is complete and pulls out an optional tagged payload.
 * parseStatus then turns the header bytes into a StarPrinterStatus. Results go into two fields
 * shared across calls, and the status and resultPayload getters throw until some parse has reached
 * Success, so a caller must parse before reading them. Whether a bad first byte is skipped or
 * returned as Failure is left to the subclass through isEnabled().
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.DrawerOpenedMethod
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.util.BitFlags
import java.math.BigInteger

internal abstract class CommandParser : Parser {
    override var bytes: List<Byte> = emptyList()

    /**
     * Both result fields are written only on the path that ends in Success; a Failure or
     * Incomplete leaves whatever an earlier call stored in place.
     */
    private var _status: StarPrinterStatus?
    private var payload : List<Byte>?
    abstract fun isEnabled(): Boolean

    init {
        this._status = null
        this.payload = null
    }

    val status: StarPrinterStatus
        get() = this._status ?: throw IllegalStateException("Parse is not succeeded.")
    val resultPayload: List<Byte>
        get() = this.payload ?: throw IllegalStateException("Parse is not succeeded.")

    /**
     * Tries each byte as a frame start. A Failure moves on one byte to resynchronise, while
     * Success or Incomplete ends the scan; once isEnabled() holds, the result at the current index
     * is returned whatever it is. If every start fails, or dataLength is 0, the answer is
     * Incomplete so the caller waits for more bytes.
     */
    override fun parse(data: List<Byte>, dataLength: Int): ParseResult{
        for (startIndex in 0 until dataLength) {
            val result = parseFrame(data, dataLength, startIndex)
            if (this.isEnabled() || result.status != ParseState.Failure) {
                return result
            }
        }
        return ParseResult(ParseState.Incomplete)
    }

    /**
     * Checks one candidate frame at dataStartIndex: a header of headerLength bytes, optionally
     * followed by a block. Incomplete means the bytes so far could still become a valid frame, and
     * Failure means they cannot.
     */
    private fun parseFrame(data: List<Byte>, dataLength: Int, dataStartIndex: Int): ParseResult {
        // Not reached from parse's loop, since startIndex stays below dataLength there, but it
        // keeps an out-of-range start from indexing past the data.
        if (dataLength <= dataStartIndex) {
            return ParseResult(ParseState.Incomplete)
        }

        if (!isValidHeaderByte(data[dataStartIndex])) {
            return ParseResult(ParseState.Failure)
        }

        val headerLength = decodeLengthField(data[dataStartIndex])
        // A header shorter than 2 is rejected because its second byte is read for the block flag
        // below and for the version in parseStatus.
        if (headerLength < 2) {
            return ParseResult(ParseState.Failure)
        } else if (dataLength < dataStartIndex + headerLength) {
            return ParseResult(ParseState.Incomplete)
        }

        // One past the frame's last byte; it grows by the two size bytes and the block length when
        // a block follows.
        var dataRangeEndIndex = dataStartIndex + headerLength
        // Extended block after the header: 2-byte length, then data holding a ':B'-tagged payload
        if (BitFlags(data[dataStartIndex + 1]).contains(BitFlags.bit128)) {
            // Both size bytes must have arrived before the block length can be read.
            if (dataLength < dataRangeEndIndex + 2) {
                return ParseResult(ParseState.Incomplete)
            }

            // Read as a signed big-endian number, so bytes 0x01 0x02 give 258, while a first byte
            // with its top bit set gives a negative value, which is rejected below; usable sizes
            // run from 0 to 32767.
            val blockLength = BigInteger(data.subList(dataRangeEndIndex, dataRangeEndIndex + 2).toByteArray()).toInt()

            if (blockLength < 0) {
                return ParseResult(ParseState.Failure)
            }

            // With dataStartIndex 0, headerLength 9 and blockLength 20, the frame ends before
            // index 31.
            dataRangeEndIndex += 2 + blockLength

            // An empty block has nothing to search, so the frame succeeds with just the status.
            if (blockLength != 0) {
                if (dataLength < dataRangeEndIndex) {
                    return ParseResult(ParseState.Incomplete)
                }

                var startIndex: Int = -1
                // The search skips the two size bytes and the first block byte, and it stops one
                // short of the end so data[i + 1] stays inside the block; startIndex ends up on
                // the 'B'.
                for (i in dataStartIndex + headerLength + 3  until dataRangeEndIndex - 1) {
                    if (data[i] == ':'.code.toByte() && data[i + 1] == 'B'.code.toByte()) {
                        startIndex = i + 1
                        break
                    }
                }

                if (startIndex == -1) {
                    return ParseResult(ParseState.Failure)
                }

                // Two size bytes must follow the 'B' inside the block.
                if (dataRangeEndIndex < startIndex + 3) {
                    return ParseResult(ParseState.Failure)
                }

                // Uses the same signed two-byte reading as the block size, so a first byte with
                // its top bit set yields a negative length.
                val payloadDataLength = BigInteger(data.subList(startIndex + 1, startIndex + 3).toByteArray()).toInt()

                // A payload running past the block fails the whole frame instead of reading into
                // the bytes that follow.
                if (payloadDataLength < 0 || dataRangeEndIndex < startIndex + 3 + payloadDataLength) {
                    return ParseResult(ParseState.Failure)
                }

                // Takes exactly payloadDataLength bytes after the size field; for startIndex 15
                // and a size of 4, that is indices 18 to 21.
                this.payload = data.slice(startIndex + 3 until startIndex + 3 + payloadDataLength)
            }
        }

        // Only the header bytes are decoded, so block contents never affect the status.
        this._status = parseStatus(data.subList(dataStartIndex, dataStartIndex + headerLength))

        // A default is filled in only when no payload has been stored yet, so resultPayload is
        // readable after a Success on a frame without a block.
        if (this.payload == null) {
            this.payload = emptyList()
        }

        // The range starts at 0 rather than dataStartIndex, so bytes skipped before the frame fall
        // inside it; its upper value is one past the frame's last byte.
        return ParseResult(ParseState.Success, Range(0, dataRangeEndIndex))
    }

    /**
     * A frame start needs flag bit1 set and both bit16 and bit128 clear; any other byte counts as
     * not a header.
     */
    private fun isValidHeaderByte(byte: Byte): Boolean {
        return (BitFlags(byte).contains(BitFlags.bit1) &&
                !BitFlags(byte).contains(BitFlags.bit16) &&
                !BitFlags(byte).contains(BitFlags.bit128))
    }

    /**
     * Skips bit1, bit16 and bit128, then shifts bit64 and bit32 right by two and bit8, bit4 and
     * bit2 right by one before OR-ing them together; etbCounter in parseStatus uses the same
     * packing.
     */
    private fun decodeLengthField(byte: Byte): Int {
        val flags = BitFlags(byte)
        return (flags.intersect(BitFlags.bit64).getBits() shr 2) or
               (flags.intersect(BitFlags.bit32).getBits() shr 2) or
               (flags.intersect(BitFlags.bit8).getBits() shr 1)  or
               (flags.intersect(BitFlags.bit4).getBits() shr 1)  or
               (flags.intersect(BitFlags.bit2).getBits() shr 1)
    }

    /**
     * Header bytes are read by position. Each group of fields is set only when the header reaches
     * that byte, so a short header leaves later fields at their StarPrinterStatus defaults.
     * Indexes 8 and 13 are never read.
     */
    private fun parseStatus(dataSequence: List<Byte>): StarPrinterStatus {
        var status = StarPrinterStatus()

        // Uses the same packing as decodeLengthField but leaves out bit64.
        status.detailInternal.version = (BitFlags(dataSequence[1]).intersect(BitFlags.bit32).getBits() shr 2) or
                                        (BitFlags(dataSequence[1]).intersect(BitFlags.bit8).getBits() shr 1)  or
                                        (BitFlags(dataSequence[1]).intersect(BitFlags.bit4).getBits() shr 1)  or
                                        (BitFlags(dataSequence[1]).intersect(BitFlags.bit2).getBits() shr 1)

        if (3 <= dataSequence.size) {
            status.coverOpen = BitFlags(dataSequence[2]).contains(BitFlags.bit32)
            status.hasError = BitFlags(dataSequence[2]).contains(BitFlags.bit8)
            status.drawerOpenCloseSignal = BitFlags(dataSequence[2]).contains(BitFlags.bit4)
        }

        if (4 <= dataSequence.size) {
            status.detailInternal.printHeadOverTemperature = BitFlags(dataSequence[3]).contains(BitFlags.bit64)
            status.detailInternal.unrecoverableError = BitFlags(dataSequence[3]).contains(BitFlags.bit32)
            status.detailInternal.cutterError = BitFlags(dataSequence[3]).contains(BitFlags.bit8)
            status.detailInternal.printHeadThermistorError = BitFlags(dataSequence[3]).contains(BitFlags.bit4)
        }

        if (5 <= dataSequence.size) {
            status.detailInternal.receiveBufferOverflow = BitFlags(dataSequence[4]).contains(BitFlags.bit64)
            status.detailInternal.paperSeparatorError = BitFlags(dataSequence[4]).contains(BitFlags.bit8)
            status.detailInternal.paperJamError = BitFlags(dataSequence[4]).contains(BitFlags.bit4)
        }

        if (6 <= dataSequence.size) {
            status.detailInternal.rollPositionError = BitFlags(dataSequence[5]).contains(BitFlags.bit32)
            status.paperEmpty = BitFlags(dataSequence[5]).contains(BitFlags.bit8)
            // Either of the two flags reports near-empty paper.
            status.paperNearEmpty = (BitFlags(dataSequence[5]).contains(BitFlags.bit4) ||
                                     BitFlags(dataSequence[5]).contains(BitFlags.bit2))
        }

        if (7 <= dataSequence.size) {
            status.detailInternal.paperPresent = BitFlags(dataSequence[6]).contains(BitFlags.bit2)
        }

        if (8 <= dataSequence.size) {
            status.detailInternal.etbCounter = (BitFlags(dataSequence[7]).intersect(BitFlags.bit64).getBits() shr 2) or
                                               (BitFlags(dataSequence[7]).intersect(BitFlags.bit32).getBits() shr 2) or
                                               (BitFlags(dataSequence[7]).intersect(BitFlags.bit8).getBits() shr 1)  or
                                               (BitFlags(dataSequence[7]).intersect(BitFlags.bit4).getBits() shr 1)  or
                                               (BitFlags(dataSequence[7]).intersect(BitFlags.bit2).getBits() shr 1)
        }

        if (10 <= dataSequence.size) {
            status.detailInternal.boardOverTemperature = BitFlags(dataSequence[9]).contains(BitFlags.bit64)
            status.detailInternal.drawerOpenError = BitFlags(dataSequence[9]).contains(BitFlags.bit32)
            status.detailInternal.flashAccessError = BitFlags(dataSequence[9]).contains(BitFlags.bit8)
            status.detailInternal.eepromAccessError = BitFlags(dataSequence[9]).contains(BitFlags.bit4)
            status.detailInternal.sramAccessError = BitFlags(dataSequence[9]).contains(BitFlags.bit2)
        }

        if (11 <= dataSequence.size) {
            status.detailInternal.boardThermistorError = BitFlags(dataSequence[10]).contains(BitFlags.bit64)
            status.detailInternal.sensorAdjustmentError = BitFlags(dataSequence[10]).contains(BitFlags.bit32)
            status.detailInternal.printUnitOpen = BitFlags(dataSequence[10]).contains(BitFlags.bit8)
        }

        if (12 <= dataSequence.size) {
            // Packed the same way as version.
            status.detailInternal.connectedInterface = (BitFlags(dataSequence[11]).intersect(BitFlags.bit32).getBits() shr 2) or
                                                       (BitFlags(dataSequence[11]).intersect(BitFlags.bit8).getBits() shr 1)  or
                                                       (BitFlags(dataSequence[11]).intersect(BitFlags.bit4).getBits() shr 1)  or
                                                       (BitFlags(dataSequence[11]).intersect(BitFlags.bit2).getBits() shr 1)
        }

        if (13 <= dataSequence.size) {
            // When flag bit64 is set, drawer 1 is marked ByCommand, and the same holds for bit8
            // and drawer 2; when the flag is clear, the method is ByHand.
            status.detailInternal.drawer1OpenedMethod = if ((BitFlags(dataSequence[12]).intersect(BitFlags.bit64).getBits() shr 6) == 1)
                                                            DrawerOpenedMethod.ByCommand
                                                        else
                                                            DrawerOpenedMethod.ByHand
            status.detailInternal.drawer1OpenCloseSignal = BitFlags(dataSequence[12]).contains(BitFlags.bit32)

            status.detailInternal.drawer2OpenedMethod = if ((BitFlags(dataSequence[12]).intersect(BitFlags.bit8).getBits() shr 3) == 1)
                                                            DrawerOpenedMethod.ByCommand
                                                        else
                                                            DrawerOpenedMethod.ByHand
            status.detailInternal.drawer2OpenCloseSignal = BitFlags(dataSequence[12]).contains(BitFlags.bit4)
        }

        if (15 <= dataSequence.size) {
            status.detailInternal.externalDevice1Connected = BitFlags(dataSequence[14]).contains(BitFlags.bit64)
            status.detailInternal.externalDevice2Connected = BitFlags(dataSequence[14]).contains(BitFlags.bit32)
        }

        if (16 <= dataSequence.size) {
            status.detailInternal.partsReplacementNotification = BitFlags(dataSequence[15]).contains(BitFlags.bit64)
            status.detailInternal.cleaningNotification = BitFlags(dataSequence[15]).contains(BitFlags.bit32)
            // A three-bit value built from bit8, bit4 and bit2, each shifted right by one.
            status.detailInternal.detectedPaperWidth = (BitFlags(dataSequence[15]).intersect(BitFlags.bit8).getBits() shr 1) or
                                                       (BitFlags(dataSequence[15]).intersect(BitFlags.bit4).getBits() shr 1) or
                                                       (BitFlags(dataSequence[15]).intersect(BitFlags.bit2).getBits() shr 1)
        }

        return status
    }
}
