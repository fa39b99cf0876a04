package com.starmicronics.stario10.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.command.JobCommands
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.spooler.SpoolJobConverters
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.ObjectDumper

/**
 * Parses the status response for a single spool job.
 */
internal class JobStatusParser(jobId: Int) : Parser {
    override var bytes: List<Byte> = JobCommands.JobBuilder.buildJobHeader(jobId)

    var isPresent = false
        private set
    var isDetailed = false
        private set

    private var parsedJobStatus: StarSpoolJobStatus? = null

    /**
     * Parsed job status.
     * @exception IllegalStateException Throw exception when it's called without successful parsing.
     */
    var jobStatus: StarSpoolJobStatus
        get() = parsedJobStatus ?: throw IllegalStateException("Parse is not succeeded.")
        private set(value) {
            parsedJobStatus = value
        }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Check if length of read data is under minimum length of the command.
        if (length < 8) {
            return ParseResult(ParseState.Incomplete) // Continue receiving
        }

        var start = 0
        while (start + 4 <= length) {
            val dataBlock = data.subList(start, start + 4)
            // Check if the sequence is ESC, GS, ), 20
            if (dataBlock[0] != ControlCode.ESC.value ||
                dataBlock[1] != ControlCode.GS.value ||
                dataBlock[2] != ')'.code.toByte() ||
                dataBlock[3] != ' '.code.toByte()
            ) {
                // Sequence mismatched, so skip 1 byte.
                start++
                continue
            }

            // Check if length of read data is under block length of the command.
            if (length < start + 4 + 4) {
                return ParseResult(ParseState.Incomplete) // Continue receiving
            }

            // Header (4 bytes) plus length field (4 bytes)
            val totalLength = start + 4 + 4
            // The 4 bytes after the header give the payload length. A negative value is rejected
            // as Failure.
            val commandLength = ObjectDumper.bytesToInt(data.subList(start + 4, start + 8))

            if (commandLength < 0) {
                return ParseResult(ParseState.Failure) // Fail parsing
            }

            // Check if length of read data is under actual length of the command.
            if (length - totalLength < commandLength) {
                return ParseResult(ParseState.Incomplete) // Continue receiving
            }

            // The id, the 2-byte job id and the flag byte must all be present before byte 3 is
            // read.
            if (commandLength < 4) {
                return ParseResult(ParseState.Failure) // Fail parsing
            }

            val commandData = data.subList(start + 8, start + 8 + commandLength)

            // Check out of range of the command.
            if (commandData[0] != '1'.code.toByte()) {
                return ParseResult(ParseState.Failure) // Fail parsing
            }

            // Parse data command
            if (commandData[3] == 0x00.toByte()) {
                // The fixed detail fields take up bytes 0 through 14, so at least 15 bytes are
                // needed before additionalLength can be read.
                if (commandLength < 15) {
                    return ParseResult(ParseState.Failure) // Fail parsing
                }
                val additionalLength = commandData[13].toUByte().toInt() + commandData[14].toUByte().toInt() * 256
                // The additional info must fit inside the payload, which keeps the subList at 15 +
                // additionalLength within bounds.
                if (commandLength - 15 < additionalLength) {
                    return ParseResult(ParseState.Failure) // Fail parsing
                }

                // These flags are set only after every length check has passed, so a Failure
                // leaves them unchanged.
                isPresent = true
                isDetailed = true

                val status = StarSpoolJobStatus().apply {
                    // Bytes: [id(1)][jobId(2)][flag(1)][jobState(1)][elapsedTime(4)][jobReceivedInterface(1)][isRetryEnabled(1)][timeout(2)][additionalLength(2)][additionalInfo]
                    jobId = commandData[1].toUByte().toInt() + commandData[2].toUByte().toInt() * 256
                    jobState = SpoolJobConverters.toSpoolJobState(commandData[4])
                    elapsedTime = ObjectDumper.bytesToInt(commandData.subList(5, 9))
                    jobReceivedInterface = SpoolJobConverters.toSpoolJobReceivedInterface(commandData[9])
                    val isRetryEnabled = commandData[10] == 0x01.toByte()
                    val timeout = commandData[11].toUByte().toInt() + commandData[12].toUByte().toInt() * 256
                    // Length of the additional info string (UTF-8) is additionalLength
                    val additionalInfo = String(commandData.subList(15, 15 + additionalLength).toByteArray(), Charsets.UTF_8)
                    val parseSpooledJobAdditionalInfo = SpoolJobAdditionalInfo.parse(additionalInfo)
                    jobSettings = StarSpoolJobSettings(isRetryEnabled, timeout, parseSpooledJobAdditionalInfo.note)
                    appInfo = parseSpooledJobAdditionalInfo.appInfo
                    hostModel = parseSpooledJobAdditionalInfo.hostModel
                    hostOS = parseSpooledJobAdditionalInfo.hostOS
                    hostIpAddress = parseSpooledJobAdditionalInfo.hostIP
                }

                jobStatus = status
            } else if (commandData[3] == 0x01.toByte()) {
                // In this case jobStatus is not assigned and reading it throws unless an earlier
                // parse set it.
                isPresent = true
                isDetailed = false
            } else {
                isPresent = false
                isDetailed = false
            }

            // Any trailing bytes after the payload are ignored.
            return ParseResult(ParseState.Success)
        }

        return ParseResult(ParseState.Incomplete) // Continue receiving
    }
}
