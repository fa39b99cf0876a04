package com.starmicronics.stario10.commandparser

import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.command.JobCommands
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.spooler.SpoolJobConverters
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.ObjectDumper

/**
 * Parses the spool job list response and collects one StarSpoolJobStatus per entry.
 */
internal class JobListParser(size: Int) : Parser {
    override var bytes: List<Byte> = JobCommands.JobBuilder.buildSizeHeader(size)

    private var hasJobList = false

    var jobCount: Int = 0
        private set

    private var jobs: MutableList<StarSpoolJobStatus> = ArrayList()

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // Check if length of read data is under minimum length of the command.
        if (length < 8) {
            return ParseResult(ParseState.Incomplete) // Continue receiving
        }

        var start = 0
        // Scans one byte at a time for the 'ESC GS ) space' header. Only the first header found is
        // parsed, and every path after that returns.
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
            val commandLength = ObjectDumper.bytesToInt(data.subList(start + 4, start + 8))

            if (commandLength < 0) {
                return ParseResult(ParseState.Failure) // Fail parsing
            }

            // Check if length of read data is under actual length of the command.
            if (length - totalLength < commandLength) {
                return ParseResult(ParseState.Incomplete) // Continue receiving
            }

            // The payload needs an id byte, a 2-byte job count and a flag byte.
            if (commandLength < 4) {
                return ParseResult(ParseState.Failure) // Fail parsing
            }

            val commandData = data.subList(start + 8, start + 8 + commandLength)

            // Check out of range of the command.
            if (commandData[0] != '2'.code.toByte()) {
                return ParseResult(ParseState.Failure) // Fail parsing
            }

            // Parse data command
            jobCount = commandData[1].toUByte().toInt() + commandData[2].toUByte().toInt() * 256
            if (commandData[3] != 0x00.toByte()) {
                hasJobList = false
                // Only the 0x00 flag indicates that the job list follows
                return ParseResult(ParseState.Success) // Success parsing
            }
            hasJobList = true

            if (jobCount == 0) {
                // Return success since there is no data to parse
                return ParseResult(ParseState.Success)
            }

            var jobIdx = 0
            // Each job entry: [jobId(2)][jobState(1)][elapsedTime(4)][jobReceivedInterface(1)][isRetryEnabled(1)][timeout(2)][additionalLength(2)][additionalInfo]
            var offset = 4
            // Each entry uses 13 fixed bytes plus its additional info. The loop fails, without
            // returning partial success, as soon as an entry goes beyond commandLength.
            while (jobIdx < jobCount) {
                // At least 13 bytes must remain, reaching up to offset + 12, before the fixed
                // fields are read.
                if (commandLength - offset < 13) {
                    return ParseResult(ParseState.Failure) // Fail parsing
                }
                val jobStatus = StarSpoolJobStatus()
                jobStatus.jobId = commandData[offset].toUByte().toInt() + commandData[offset + 1].toUByte().toInt() * 256
                jobStatus.jobState = SpoolJobConverters.toSpoolJobState(commandData[offset + 2])
                jobStatus.elapsedTime = ObjectDumper.bytesToInt(commandData.subList(offset + 3, offset + 3 + 4))
                jobStatus.jobReceivedInterface = SpoolJobConverters.toSpoolJobReceivedInterface(commandData[offset + 7])
                val isRetryEnabled = commandData[offset + 8] == 0x01.toByte()
                val timeout = commandData[offset + 9].toUByte().toInt() + commandData[offset + 10].toUByte().toInt() * 256
                // Length of the additional info string (UTF-8)
                val additionalLength = commandData[offset + 11].toUByte().toInt() + commandData[offset + 12].toUByte().toInt() * 256
                if (commandLength - (offset + 13) < additionalLength) {
                    return ParseResult(ParseState.Failure) // Fail parsing
                }
                val additionalInfo = String(commandData.subList(offset + 13, offset + 13 + additionalLength).toByteArray(), Charsets.UTF_8)
                val parseSpooledJobAdditionalInfo = SpoolJobAdditionalInfo.parse(additionalInfo)
                jobStatus.jobSettings = StarSpoolJobSettings(isRetryEnabled, timeout, parseSpooledJobAdditionalInfo.note)
                jobStatus.appInfo = parseSpooledJobAdditionalInfo.appInfo
                jobStatus.hostModel = parseSpooledJobAdditionalInfo.hostModel
                jobStatus.hostOS = parseSpooledJobAdditionalInfo.hostOS
                jobStatus.hostIpAddress = parseSpooledJobAdditionalInfo.hostIP
                // jobs is never cleared, so calling parse again on the same instance adds entries
                // to the earlier ones.
                jobs.add(jobStatus)
                jobIdx++
                offset += additionalLength + 13
            }

            return ParseResult(ParseState.Success)
        }

        return ParseResult(ParseState.Incomplete) // Continue receiving
    }

    fun hasJobList(): Boolean {
        return hasJobList
    }

    fun getJobs(): List<StarSpoolJobStatus> = jobs
}
