/*
 * Works out a connected printer's model and emulation. performDetection first runs probeStarXpand.
 * If that returns true, queryPrinterInfo reads model information with ModelInfoParser and takes
 * the emulation from that model. Otherwise probeEscPosInfo tells EscPos from EscPosMobile by the
 * shape of the reply and reads information with the matching parser. The probe gets the whole
 * timeout and each later step gets only what remains; a bad response while reading information
 * yields Unknown rather than an error.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.command.SettingCommands.DataCommands
import com.starmicronics.stario10.command.SettingCommands.SenseCommands
import com.starmicronics.stario10.command.SettingCommands.VersionCommands
import com.starmicronics.stario10.commandparser.EnabledFlagParser
import com.starmicronics.stario10.commandparser.ModelInfoParser
import com.starmicronics.stario10.commandparser.ModelParser
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.commandparser.PrinterInfoParser
import com.starmicronics.stario10.commandparser.ShortStatusParser
import com.starmicronics.stario10.commandparser.SingleStatusByteParser
import com.starmicronics.stario10.commandparser.MultiStatusByteParser
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.util.BitFlags
import com.starmicronics.stario10.util.CommandTransport
import com.starmicronics.stario10.util.Stopwatch

internal class PrinterSpecDetector(port: RawPort) : AbstractPrinterSpec(port) {
    override val port: RawPort = port

    override fun performDetection(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        val result = probeStarXpand(port, timeout)

        val printerInfo: ModelDetectionInformation
        val emulation: StarPrinterEmulation

        if (result) {
            val pair = queryPrinterInfo(port, timeout - stopwatch.elapsed().toInt())
            printerInfo = pair.first
            emulation = pair.second
        }
        else {
            val pair = probeEscPosInfo(port, timeout - stopwatch.elapsed().toInt())
            printerInfo = pair.first
            emulation = pair.second
        }

        // Both fields are written only after the probe and the query succeed, so a thrown error
        // leaves the earlier values unchanged.
        this.printerInfo = printerInfo
        this.emulation = emulation
    }

    /**
     * Returns true once two sense replies are parsed. It returns false on a byte that forms a
     * single status byte or passes MultiStatusByteParser.isValidStatusByte, and it throws on timeout.
     */
    private fun probeStarXpand(port: RawPort, timeout: Int): Boolean {
        val stopwatch = Stopwatch()
        stopwatch.start()

        // Cleared first so stale bytes are not counted as replies to this probe.
        port.clearReceiveBuffer()

        val parser = EnabledFlagParser()
        val shortStatusParser = ShortStatusParser()
        val singleStatusByteParser = SingleStatusByteParser()

        // Two sense requests and then a version request go out in one write; the loop below waits
        // for up to two sense replies.
        val requestData = ArrayList<Byte>()
        requestData.addAll(SenseCommands.getSenseRequestBytes().toList())
        requestData.addAll(SenseCommands.getSenseRequestBytes().toList())
        requestData.addAll(VersionCommands.getVersionRequestBytes().toList())

        port.writeData(requestData, timeout - stopwatch.elapsed().toInt())

        val responseData = ArrayList<Byte>()

        var correctCount = 0
        var incorrectCount = 0

        while (true) {
            // Asks for one byte per read, using the remaining budget.
            val newBytes = port.readBytesWithTimeout(1, timeout - stopwatch.elapsed().toInt())

            // Once one reply has been parsed, a read that ShortStatusParser accepts is counted in
            // incorrectCount and kept out of responseData. Two such reads also return true: for
            // example, correctCount 1 followed by two short status reads.
            if (correctCount >= 1) {
                if (shortStatusParser.parse(newBytes, newBytes.size).status == ParseState.Success) {
                    incorrectCount++
                    if (incorrectCount == 2) {
                        return true
                    }
                    continue
                }
            }

            responseData.addAll(newBytes)

            val parseStatus = parser.parse(responseData, responseData.size).status

            if (parseStatus == ParseState.Success) {
                correctCount++
                if (correctCount == 2) {
                    return true
                }

                // Cleared after the first reply so the second reply is parsed from its own first
                // byte.
                responseData.clear()
            }
            else if (parseStatus == ParseState.Incomplete) {
                // Keeps reading; the timeout is checked only in the failure branch below.
                continue
            }
            else {
                // A failed parse drops the collected bytes, and only the newest read is then
                // tested by the single and multi status byte checks.
                responseData.clear()

                val singleStatusByteState = singleStatusByteParser.parse(newBytes, newBytes.size).status

                if (singleStatusByteState == ParseState.Success) {
                    return false
                }
                else if (MultiStatusByteParser.isValidStatusByte(newBytes[0])) {
                    return false
                }
                else if (timeout < stopwatch.elapsed()) {
                    val e = StarIO10CommunicationException("Request timed out.")
                    Logger.of(this).log { Logger.describe(e) }
                    throw e
                }
            }
        }
    }

    private fun queryPrinterInfo(port: RawPort, timeout: Int): Pair<ModelDetectionInformation, StarPrinterEmulation> {
        val parser = ModelInfoParser()

        try {
            // Only StarIO10BadResponseException becomes an Unknown result; other exceptions from
            // the transport reach the caller.
            CommandTransport.transport(port, parser, timeout)
        }
        catch (e: StarIO10BadResponseException) {
            return Pair(ModelDetectionInformation(StarPrinterModel.Unknown), StarPrinterEmulation.Unknown)
        }

        val printerInfo = parser.printerInfo

        val emulation = printerInfo.modelValue.emulation

        return Pair(printerInfo, emulation)
    }

    private fun probeEscPosInfo(port: RawPort, timeout: Int): Pair<ModelDetectionInformation, StarPrinterEmulation> {
        val stopwatch = Stopwatch()
        stopwatch.start()

        port.clearReceiveBuffer()

        val requestData = ArrayList<Byte>()
        // Four requests go out in one write with the full timeout, since almost no time has passed
        // on this stopwatch.
        requestData.addAll(VersionCommands.getVersionBytes().toList())
        requestData.addAll(DataCommands.buildDataBytes(3).toList())
        requestData.addAll(DataCommands.buildDataBytes(2).toList())
        requestData.addAll(VersionCommands.getVersionRequestBytes().toList())

        port.writeData(requestData, timeout)

        var response = ArrayList<Byte>()

        var result: StarPrinterEmulation

        while (true) {
            // Replies build up across reads and are judged by count. Two bytes that both carry
            // BitFlags.bit32 mean EscPosMobile, and a third byte means EscPos. For example, two
            // bytes where only one has bit32 set fall through, and the next byte makes the size 3.
            response.addAll(port.readBytesWithTimeout(1, timeout - stopwatch.elapsed().toInt()))

            if (response.size == 2 &&
                    BitFlags(response[0]).contains(BitFlags.bit32) &&
                    BitFlags(response[1]).contains(BitFlags.bit32)) {
                result = StarPrinterEmulation.EscPosMobile
                break
            }
            else if (response.size == 3) {
                result = StarPrinterEmulation.EscPos
                break
            }
            else if (timeout < stopwatch.elapsed()) {
                val e = StarIO10CommunicationException("Request timed out.")
                Logger.of(this).log { Logger.describe(e) }
                throw e
            }
        }

        val parser: PrinterInfoParser

        // result can only be EscPos or EscPosMobile here, since the loop sets nothing else. EscPos
        // reads with ModelInfoParser and EscPosMobile with ModelParser.
        when (result) {
            StarPrinterEmulation.EscPos -> parser = ModelInfoParser()
            StarPrinterEmulation.EscPosMobile -> parser = ModelParser()
            else -> throw IllegalStateException("Unexpected emulation.")
        }

        try {
            CommandTransport.transport(port, parser, timeout - stopwatch.elapsed().toInt())
        }
        catch (e: StarIO10BadResponseException) {
            // The emulation already found from the reply count is dropped here in favour of
            // Unknown.
            return Pair(ModelDetectionInformation(StarPrinterModel.Unknown), StarPrinterEmulation.Unknown)
        }

        return Pair(parser.printerInfo, result)
    }
}
