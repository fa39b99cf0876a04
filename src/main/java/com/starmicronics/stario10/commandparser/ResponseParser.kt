/*
 * Turns a printer's broadcast reply into a StarNicInformation. parse finds the broadcast tag and
 * an RS version string, reads the total block size from the header, cuts out that block and passes
 * it to four section readers. Each reader takes its section offset from a fixed header slot, reads
 * the section's own two-byte size, and fills fields in order until that size is used up. The
 * result is stored only on Success, and getParsedInfo throws until then.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.command.BroadcastCommand
import com.starmicronics.stario10.extension.removeChar
import com.starmicronics.stario10.extension.toUnsignedInt
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.printerspec.PrinterModelSpec
import com.starmicronics.stario10.printerspec.byDeviceModel
import com.starmicronics.stario10.printerspec.detectModelByExModelName
import com.starmicronics.stario10.util.ControlCode
import com.starmicronics.stario10.util.HexFormatter
import com.starmicronics.stario10.util.TextUtils
import java.math.BigInteger

class ResponseParser : Parser {
    /**
     * Stays null until a parse succeeds; a later parse that fails keeps the earlier result.
     */
    private var parsedInfo: StarNicInformation? = null
    private fun setParsedInfo(value: StarNicInformation) {
        parsedInfo = value
    }

    /**
     * Offsets here are relative to the broadcast tag. Each field is read only while its start
     * offset, counted from readIndex and including the two size bytes, is below readSize; only the
     * start is tested. For example, readSize 26 reads name (offsets 2-17) and firmwareVersionMain
     * (18-25), then stops at 26.
     */
    private fun parseGeneralInfo(md: StarNicInformation, parseData: List<Byte>) {
        var readIndex: Int
        var readSize: Int
        var startIndex: Int

        // The section offset is stored in the header; the section starts with its own size.
        readIndex = BigInteger(parseData.toByteArray().copyOfRange(26, 28)).toInt()
        // BigInteger reads the two bytes as signed big-endian, so a value of 0x8000 or above turns
        // negative.
        readSize = BigInteger(parseData.toByteArray().copyOfRange(readIndex, readIndex + 2)).toInt()

        startIndex = readIndex + 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // Text fields have a fixed width and are padded with NUL; the NULs are removed, and the
        // bytes are decoded with the platform default charset.
        md.name = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 16)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 16
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.firmwareVersionMain = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 8)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 8
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.firmwareVersionBoot = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 8)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 8
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.pldRevision = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 8)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 8
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // ipVersion is stored as ASCII digits, not as a binary number; text that is not numeric
        // leaves the field unchanged.
        try {
            md.ipVersion = String(
                parseData.toByteArray().copyOfRange(startIndex, startIndex + 2)
            ).removeChar(ControlCode.NULL.code).toInt()
        } catch (e: NumberFormatException) {
        }

        startIndex += 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // The six MAC bytes are first formatted as hex and then normalized.
        md.macAddress = HexFormatter.toHex(
            parseData.toByteArray().copyOfRange(
                startIndex, startIndex + 6
            )
        )
        md.macAddress = TextUtils.normalizeMacAddress(md.macAddress)

        startIndex += 6
        // The four bytes after the MAC are skipped without being read.
        startIndex += 4
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // The four raw bytes are written as unsigned dotted decimal; for example, bytes C0 A8 00
        // 01 give 192.168.0.1.
        md.ipAddress =
            "${parseData[startIndex].toUnsignedInt()}.${parseData[startIndex + 1].toUnsignedInt()}.${parseData[startIndex + 2].toUnsignedInt()}.${parseData[startIndex + 3].toUnsignedInt()}"

        startIndex += 4
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.ipAddressProtocol = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 16)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 16
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.subnetMask =
            "${parseData[startIndex].toUnsignedInt()}.${parseData[startIndex + 1].toUnsignedInt()}.${parseData[startIndex + 2].toUnsignedInt()}.${parseData[startIndex + 3].toUnsignedInt()}"

        startIndex += 4
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.gateway =
            "${parseData[startIndex].toUnsignedInt()}.${parseData[startIndex + 1].toUnsignedInt()}.${parseData[startIndex + 2].toUnsignedInt()}.${parseData[startIndex + 3].toUnsignedInt()}"
    }

    /**
     * Reads the network settings section, whose offset is at tag offsets 28-29, with the same
     * size-bounded walk as parseGeneralInfo.
     */
    private fun parseNetworkSettings(md: StarNicInformation, parseData: List<Byte>) {
        var readIndex: Int
        var readSize: Int
        var startIndex: Int

        readIndex = BigInteger(parseData.toByteArray().copyOfRange(28, 30)).toInt()
        readSize = BigInteger(parseData.toByteArray().copyOfRange(readIndex, readIndex + 2)).toInt()

        startIndex = readIndex + 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        try {
            val configPrint = String(
                parseData.toByteArray().copyOfRange(startIndex, startIndex + 2)
            ).removeChar(ControlCode.NULL.code).toInt()
            // 0 maps to true and 1 to false, any other number gives null, and text that is not a
            // number leaves configPrint unchanged.
            md.configPrint = when (configPrint) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (e: NumberFormatException) {
        }

        startIndex += 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // The configured address, mask and gateway are each four unsigned bytes in dotted form.
        md.configIPAddress =
            "${parseData[startIndex].toUnsignedInt()}.${parseData[startIndex + 1].toUnsignedInt()}.${parseData[startIndex + 2].toUnsignedInt()}.${parseData[startIndex + 3].toUnsignedInt()}"

        startIndex += 4
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.configSubnetMask =
            "${parseData[startIndex].toUnsignedInt()}.${parseData[startIndex + 1].toUnsignedInt()}.${parseData[startIndex + 2].toUnsignedInt()}.${parseData[startIndex + 3].toUnsignedInt()}"

        startIndex += 4
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.configGateway =
            "${parseData[startIndex].toUnsignedInt()}.${parseData[startIndex + 1].toUnsignedInt()}.${parseData[startIndex + 2].toUnsignedInt()}.${parseData[startIndex + 3].toUnsignedInt()}"

        startIndex += 4
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        try {
            val dhcpIndicator = String(
                parseData.toByteArray().copyOfRange(startIndex, startIndex + 2)
            ).removeChar(ControlCode.NULL.code).toInt()
            // dhcp, rarp and multiSession use the same mapping as configPrint: 0 is true and 1 is
            // false.
            md.dhcp = when (dhcpIndicator) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (e: NumberFormatException) {
        }

        startIndex += 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        try {
            val rarpIndicator = String(
                parseData.toByteArray().copyOfRange(startIndex, startIndex + 2)
            ).removeChar(ControlCode.NULL.code).toInt()
            md.rarp = when (rarpIndicator) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (e: NumberFormatException) {
        }

        startIndex += 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        try {
            val multiSessionIndicator = String(
                parseData.toByteArray().copyOfRange(startIndex, startIndex + 2)
            ).removeChar(ControlCode.NULL.code).toInt()
            md.multiSession = when (multiSessionIndicator) {
                0 -> true
                1 -> false
                else -> null
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Reads the device section, whose offset is at tag offsets 30-31; its text fields are 32, 32,
     * 64 and 32 bytes wide.
     */
    private fun parseDeviceInfo(md: StarNicInformation, parseData: List<Byte>) {
        var readIndex: Int
        var readSize: Int
        var startIndex: Int

        readIndex = BigInteger(parseData.toByteArray().copyOfRange(30, 32)).toInt()
        readSize = BigInteger(parseData.toByteArray().copyOfRange(readIndex, readIndex + 2)).toInt()

        startIndex = readIndex + 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.deviceManufacture = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 32)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 32
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.deviceCommandSet = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 32)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 32
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // After all readers finish, parse looks up the model spec from deviceModel and reports
        // Failure if it is null.
        md.deviceModel = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 64)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 64
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.deviceClass = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 32)
        ).removeChar(ControlCode.NULL.code)
    }

    /**
     * Reads the host section, whose offset is at tag offsets 32-33.
     */
    private fun parseHostInfo(md: StarNicInformation, parseData: List<Byte>) {
        var readIndex: Int
        var readSize: Int
        var startIndex: Int

        readIndex = BigInteger(parseData.toByteArray().copyOfRange(32, 34)).toInt()
        readSize = BigInteger(parseData.toByteArray().copyOfRange(readIndex, readIndex + 2)).toInt()

        startIndex = readIndex + 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.hostName = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 64)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 64
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // Unlike ipVersion, the port is a binary signed big-endian number, so values of 0x8000 or
        // above turn negative.
        md.usedPort = BigInteger(
            parseData.toByteArray().copyOfRange(
                startIndex,
                startIndex + 2
            )
        ).toInt()

        startIndex += 2
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.usedIPAddress =
            "${parseData[startIndex].toUnsignedInt()}.${parseData[startIndex + 1].toUnsignedInt()}.${parseData[startIndex + 2].toUnsignedInt()}.${parseData[startIndex + 3].toUnsignedInt()}"

        startIndex += 4
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // deviceStatus is kept as its 32 raw bytes without decoding.
        md.deviceStatus =
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 32).toList()

        startIndex += 32
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        // For models detected by ex model name, parse will not accept the reply until this field
        // is non-null.
        md.nameDetail = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 64)
        ).removeChar(ControlCode.NULL.code)

        startIndex += 64
        if (readSize <= (startIndex - readIndex)) {
            return
        }
        md.productSerialNumber = String(
            parseData.toByteArray().copyOfRange(startIndex, startIndex + 32)
        ).removeChar(ControlCode.NULL.code)
    }

    override fun parse(data: List<Byte>, length: Int): ParseResult {
        // 302 bytes must be in the buffer before anything is tried, even if the tag does not start
        // at offset 0.
        val minParsableLength = 302
        val startPattern = BroadcastCommand.broadcastTag

        if (length < minParsableLength) {
            return ParseResult(ParseState.Incomplete)
        }

        val array = data.toByteArray()
        // US-ASCII decodes one byte to one char, so string indexes match byte indexes even when
        // bytes above 0x7F are present.
        val dataText = String(array, Charsets.US_ASCII)

        var index = dataText.indexOf(startPattern)
        if (index == -1) {
            return ParseResult(ParseState.Incomplete)
        }

        // The version pattern is searched in the whole buffer, not only after the tag.
        var matchResult = Regex(VERSION_REGEX).find(dataText) ?: run {
            return ParseResult(ParseState.Incomplete)
        }

        val versionText = matchResult.value

        // The total block size sits at offsets 24-25 after the tag and is read as signed
        // big-endian.
        var dataSize =
            BigInteger(data.toByteArray().copyOfRange(index + 24, index + 26)).toInt()

        // Waits until the whole block is buffered; for example, a tag at 10 with size 400 needs
        // length 410.
        if (length < (index + dataSize)) {
            return ParseResult(ParseState.Incomplete)
        }

        // Every offset used by the section readers is relative to this slice, which starts at the
        // tag.
        val parseData = data.toByteArray().copyOfRange(index, index + dataSize).toList()

        // An out-of-range copy, such as when a header offset points past the block, throws inside
        // the readers and becomes Failure.
        return try {
           val starNicInformation = StarNicInformation().also { md: StarNicInformation ->
                md.responseVersion = versionText.substring(2)
                parseGeneralInfo(md, parseData)
                parseNetworkSettings(md, parseData)
                parseDeviceInfo(md, parseData)
                parseHostInfo(md, parseData)
           }

            // The model spec found from deviceModel decides whether the detail name is required.
            starNicInformation.deviceModel?.let { deviceModel ->
                val detectByExModelName = PrinterModelSpec.byDeviceModel(
                    deviceModel = deviceModel
                ).model.detectModelByExModelName

                val nameDetail = starNicInformation.nameDetail

                // Models detected by ex model name need the detail name before the response counts
                // as complete.
                if (detectByExModelName && nameDetail == null) {
                    return ParseResult(ParseState.Incomplete)
                }

                // The info is stored only once the reply is judged complete, so getParsedInfo
                // never returns a partial result.
                setParsedInfo(starNicInformation)
            } ?: run {
                // A reply with no deviceModel is not usable, so it gives Failure rather than
                // Incomplete.
                return ParseResult(ParseState.Failure)
            }

            // The range starts at the tag's offset, not at the start of the buffer.
            return ParseResult(ParseState.Success, Range(index, index + dataSize))
        } catch (e: Exception) {
            ParseResult(ParseState.Failure)
        }
    }

    /**
     * Builds a new query each time it is read, unlike ModeSelectParser, which caches its request.
     */
    override val bytes: List<Byte>
        get() = BroadcastCommand.buildBroadcastQuery("1.0.0").toList()

    /**
     * Throws until a parse has returned Success.
     */
    fun getParsedInfo(): StarNicInformation {
        return parsedInfo ?: error("Parse is not succeeded.")
    }

    companion object {
        /**
         * Matches RS followed by at least two dotted number groups, such as RS1.0 or RS12.3.4; a
         * bare RS1 does not match.
         */
        const val VERSION_REGEX = "RS[0-9]+(\\.[0-9]+)+"
    }
}
