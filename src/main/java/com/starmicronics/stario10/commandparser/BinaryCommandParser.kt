/*
 * Builds the job bytes to send at construction, then scans each received buffer for a framed
 * response and records a success flag, a status code and a length read from that response. The
 * caller passes the buffer and its valid length to parse until it stops returning Incomplete.
 * getPayloadLength and getStatusCode throw until a parse has reached Success, because only that
 * path sets their backing fields.
 */
package com.starmicronics.stario10.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.command.JobCommands.JobBuilder
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.ObjectDumper

internal class BinaryCommandParser(
    data: List<Byte>,
    starSpoolJobSettings: StarSpoolJobSettings,
    additionalInfo: SpoolJobAdditionalInfo
) : Parser {
    override var bytes: List<Byte> = JobBuilder.buildJobData(data, starSpoolJobSettings, additionalInfo)
    private var payloadLength: Int? = null
    fun getPayloadLength(): Int {
        if (payloadLength == null) {
            throw IllegalStateException("Parse is not succeeded.")
        }
        return payloadLength ?: 0
    }

    var isSuccess = false
        private set
    private var statusCode: Int? = null
    fun getStatusCode(): Int {
        if (statusCode == null) {
            throw IllegalStateException("Parse is not succeeded.")
        }
        return statusCode ?: 0
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Eight bytes is the smallest buffer that can hold the 4-byte header plus the 4-byte
        // length field.
        if (length < 8) {
            return ParseResult(ParseState.Incomplete)
        }

        // Response: ESC GS ')' ' ', a 4-byte length, then the payload.
        for (i in 0..<length - 3) {
            // The loop ends at length - 4, so the four-byte window taken here always stays inside
            // the valid data.
            if (data.subList(i, i + 4) == listOf(ControlCode.ESC.value, ControlCode.GS.value, 0x29.toByte(), 0x20.toByte())) {
                if (length < i + 8) {
                    return ParseResult(ParseState.Incomplete)
                }
                // Decoded by ObjectDumper.bytesToInt; the frame is complete only once length
                // reaches i + 8 + payloadLength.
                val payloadLength = ObjectDumper.bytesToInt(data.subList(i + 4, i + 8))
                if (length < i + payloadLength + 8) {
                    return ParseResult(ParseState.Incomplete)
                }
                // Payload bytes 0 through 4 are read below, so a shorter payload cannot be
                // interpreted.
                if (payloadLength < 5) {
                    return ParseResult(ParseState.Failure)
                }
                val payload = data.subList(i + 8, i + 8 + payloadLength)
                if (payload[0] != 0x30.toByte()) {
                    return ParseResult(ParseState.Failure)
                }
                // Byte 3 equal to zero marks success; byte 4 is converted with toInt, so values
                // above 0x7F come out negative.
                isSuccess = payload[3] == 0.toByte()
                this.statusCode = payload[4].toInt()
                // Bytes 1 and 2 form an unsigned little-endian 16-bit value; for example 0x10 and
                // 0x01 give 16 + 256 = 272.
                this.payloadLength = payload[1].toUByte().toInt() + 256 * payload[2].toUByte().toInt()
                return ParseResult(ParseState.Success)
            }
        }
        // If no header appears anywhere, the result is Incomplete rather than Failure, so the
        // caller keeps reading.
        return ParseResult(ParseState.Incomplete)
    }
}
