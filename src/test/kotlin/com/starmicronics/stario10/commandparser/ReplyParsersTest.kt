/*
 * Feeds hand-built reply bytes to each reply parser and checks the request bytes each parser
 * sends. It covers Star and ESC/POS status, LAN discovery, spool job, job status and job list,
 * settings, password, identifier and monitor replies. Each parse returns a status (Success,
 * Incomplete or Failure) and a half-open range of the bytes it took. Where a stray byte comes
 * before the reply, some parsers start their range after it, as in Range(1, 5), while the Star
 * status parser starts before it, as in Range(0, 10). Incomplete cases pass a shorter length or
 * drop trailing bytes, and Failure cases give a reply that is complete but malformed.
 */
package com.starmicronics.stario10.commandparser

import android.util.Range
import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.SpoolJobState
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.command.BroadcastCommand
import com.starmicronics.stario10.command.SettingsMode
import com.starmicronics.stario10.commandparser.ParseState.Failure
import com.starmicronics.stario10.commandparser.ParseState.Incomplete
import com.starmicronics.stario10.commandparser.ParseState.Success
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.util.ObjectDumper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each reply format a job rests on, fed to its parser; the request bytes each parser sends. */
@RunWith(RobolectricTestRunner::class)
class ReplyParsersTest {
    /**
     * Takes unsigned values such as 0xAA and truncates each to a Byte, so the tests can write
     * bytes as they appear on the wire.
     */
    private fun b(vararg v: Int) = v.map { it.toByte() }
    /**
     * Encodes as UTF-8, which for the ASCII strings used here is one byte per character.
     */
    private fun text(s: String) = s.toByteArray().toList()
    /**
     * The length lets a test hand over only the first bytes of data, standing for a reply that has
     * only partly arrived; by default the whole list is offered.
     */
    private fun Parser.run(data: List<Byte>, length: Int = data.size) = parse(data, length)
    /**
     * Wraps a payload the way spool replies arrive: the four header bytes, the payload size as the
     * four bytes of ObjectDumper.intToBytes, then the payload. The spool request checked in
     * spoolReply carries the same size field.
     */
    private fun spoolFrame(p: List<Byte>) = b(0x1B, 0x1D, 0x29, 0x20) + ObjectDumper.intToBytes(p.size) + p
    /**
     * Host information as JSON, which job status and job list entries carry after their fixed
     * fields; jobStatusReply reads its note, app, model, OS and IP back.
     */
    private val info = text(SpoolJobAdditionalInfo(note = "n", appInfo = "app", hostModel = "m", hostOS = "os", hostIP = "h").toJson())
    /**
     * The JSON's size as two bytes, low byte first: a size of 300 gives 44, 1.
     */
    private val infoLength = b(info.size % 256, info.size / 256)

    @Test
    fun starStatusFrame() {
        // Cover open, paper empty, ETB counter 3, after one byte that is no header.
        val frame = b(0x23, 0x00, 0x20, 0x00, 0x00, 0x08, 0x00, 0x06, 0x00)
        val parser = DisabledFlagParser()
        val result = parser.run(b(0x00) + frame)
        assertEquals(Success, result.status)
        // The range covers the stray byte and the nine-byte frame, ten bytes from index 0.
        assertEquals(Range(0, 10), result.range)
        assertTrue(parser.status.coverOpen && parser.status.paperEmpty)
        assertEquals(3, parser.status.detailInternal.etbCounter)
        assertEquals(emptyList<Byte>(), parser.resultPayload)

        // Extended block: length 7, a filler byte, ':B', payload length 2, payload.
        val extended = b(0x23, 0x80, 0, 0, 0, 0, 0, 0, 0, 0x00, 0x07, 0x00, ':'.code, 'B'.code, 0x00, 0x02, 0xAA, 0xBB)
        // The same parser, reused, reports the 18-byte extended frame and replaces the empty
        // payload of the earlier parse with this frame's two bytes.
        assertEquals(Range(0, 18), parser.run(extended).range)
        assertEquals(b(0xAA, 0xBB), parser.resultPayload)

        // Five of the nine frame bytes are not enough to finish, and neither are twelve extended
        // bytes, which stop just before ':B' at index 12.
        assertEquals(Incomplete, DisabledFlagParser().run(frame, 5).status)
        assertEquals(Incomplete, DisabledFlagParser().run(extended, 12).status)
        // EnabledFlagParser returns Failure, not Incomplete, for the frame DisabledFlagParser
        // accepted, and also for the extended frame with its ':' at index 12 set to zero.
        assertEquals(Failure, EnabledFlagParser().run(b(0x00) + frame).status)
        assertEquals(Failure, EnabledFlagParser().run(extended.toMutableList().also { it[12] = 0 }).status)
    }

    @Test
    fun escPosStatus() {
        // Bluetooth/USB: DLE EOT 1..4 replies after an ETB block; the whole reply is consumed.
        val composite = CompositeParser()
        // The request is an ETB block request followed by the four DLE EOT queries n = 1 to 4, all
        // sent at once.
        assertEquals(b(0x1B, 0x1D, 0x03, 0x03, 0, 0, 0x10, 0x04, 1, 0x10, 0x04, 2, 0x10, 0x04, 3, 0x10, 0x04, 4), composite.bytes)
        // The reply is an eight-byte ETB block whose byte at index 6, 5, is the counter, then one
        // answer byte per DLE EOT query, so 8 + 4 bytes give Range(0, 12).
        val result = composite.run(b(0x1B, 0x1D, 0x03, 0x00, 0, 0, 0x05, 0x00, 0x12, 0x12, 0x12, 0x52))
        assertEquals(Range(0, 12), result.range)
        assertTrue(composite.status.paperEmpty)
        assertEquals(5, composite.status.detailInternal.etbCounter)
        // Two answer bytes without the ETB block, or four bytes too few to be the block, leave the
        // parse waiting rather than failing.
        assertEquals(Incomplete, CompositeParser().run(b(0x12, 0x12)).status)
        assertEquals(Incomplete, CompositeParser().run(b(0, 0, 0, 0)).status)

        // LAN: the 4-byte frame of port 9101.
        val lan = DisabledFlag()
        // Over LAN a single request byte is sent and the reply is a fixed four-byte frame; the
        // leading 0xFF is skipped, so the range runs from 1 to 5.
        assertEquals(b(0x33), lan.bytes)
        assertEquals(Range(1, 5), lan.run(b(0xFF, 0x30, 0x00, 0x0C, 0x00)).range)
        assertTrue(lan.status.coverOpen && lan.status.paperEmpty)
        assertEquals(Incomplete, DisabledFlag().run(b(0x30, 0x00)).status)
        // The same frame fails under EnabledFlag.
        assertEquals(Failure, EnabledFlag().run(b(0xFF, 0x30, 0x00, 0x0C, 0x00)).status)
    }

    /**
     * Builds a 500-byte discovery reply. Bytes 24 to 33 hold big-endian 16-bit values: the total
     * of 500, then 34, 116, 138 and 300, which are where the sections start. Each section opens
     * with its own size, so the sections tile the buffer exactly: 34 + 82 = 116, 116 + 22 = 138,
     * 138 + 162 = 300, 300 + 200 = 500. The MAC at 78 and the IP at 88 lie in the section at 34,
     * the model at 204 in the section at 138, and the name detail at 404 in the section at 300.
     */
    private fun discoveryReply(deviceModel: String, nameDetail: String, deviceSectionSize: Int = 162): List<Byte> {
        val r = ByteArray(500)
        fun put(at: Int, bytes: ByteArray) = bytes.copyInto(r, at)
        fun be16(at: Int, v: Int) = put(at, byteArrayOf((v shr 8).toByte(), v.toByte()))
        put(0, "STR_BCAST".toByteArray())
        put(16, "RS1.0.0".toByteArray())
        be16(24, 500); be16(26, 34); be16(28, 116); be16(30, 138); be16(32, 300)
        be16(34, 82); put(78, byteArrayOf(0x00, 0x11, 0x62, 0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte())); put(88, byteArrayOf(10, 0, 0, 5))
        be16(116, 22)
        be16(138, deviceSectionSize); put(204, deviceModel.toByteArray())
        be16(300, 200); put(404, nameDetail.toByteArray())
        return r.toList()
    }

    @Test
    fun discoveryReply() {
        val query = BroadcastCommand.buildBroadcastQuery("4.0.0")
        // The 9-byte tag is padded with zeros to 16 bytes, so the version field RQ4.0.0 starts at
        // 16, like RS1.0.0 in the reply.
        assertEquals(text("STR_BCAST") + b(0, 0, 0, 0, 0, 0, 0) + text("RQ4.0.0") + b(0, 0x00, 0x1C, 0x64, 0x31), query)

        val parser = ResponseParser()
        val reply = discoveryReply("TSP143IV (STR-001)", "TSP143IV SK")
        assertEquals(Range(0, 500), parser.run(reply).range)
        // The NIC fields come back as text: the six MAC bytes as uppercase hex without separators,
        // and the four IP bytes in dotted form.
        val nic = parser.getParsedInfo()
        assertEquals("1.0.0", nic.responseVersion)
        assertEquals("TSP143IV (STR-001)", nic.deviceModel)
        assertEquals("TSP143IV SK", nic.nameDetail)
        assertEquals("10.0.0.5", nic.ipAddress)
        assertEquals("001162AABBCC", nic.macAddress)

        // 301 of the 500 declared bytes is not yet the whole reply.
        assertEquals(Incomplete, ResponseParser().run(reply, 301).status)
        // With the device section's size cut to 2, the section ends at 140 and no longer reaches
        // the model at 204, and the parse fails.
        assertEquals(Failure, ResponseParser().run(discoveryReply("TSP143IV (STR-001)", "", deviceSectionSize = 2)).status)
    }

    @Test
    fun spoolReply() {
        val parser = BinaryCommandParser(b(0x41), StarSpoolJobSettings(true, 300, "note"), SpoolJobAdditionalInfo(note = "", appInfo = "app", hostModel = "m", hostOS = "os", hostIP = ""))
        val sent = parser.bytes
        // The request has the spool header, then a four-byte size that counts everything after the
        // first eight bytes.
        assertEquals(b(0x1B, 0x1D, 0x29, 0x20), sent.subList(0, 4))
        assertEquals(sent.size - 8, ObjectDumper.bytesToInt(sent.subList(4, 8)))
        // 0x30 comes first, then the retry flag 1 and the timeout 300 = 0x012C, low byte first.
        assertEquals(b(0x30, 0x01, 0x2C, 0x01), sent.subList(8, 12))
        // The JSON starts at index 14 and the last byte is left out. Its note is "note" from the
        // spool settings, not the empty note of the additional info.
        val sentInfo = SpoolJobAdditionalInfo.parse(String(sent.subList(14, sent.size - 1).toByteArray()))
        assertEquals("note" to "app", sentInfo.note to sentInfo.appInfo)

        // The payload bytes 0x34, 0x12 give the length 0x1234, low byte first.
        assertEquals(Success, parser.run(spoolFrame(b(0x30, 0x34, 0x12, 0x00, 0x00))).status)
        // A size of 0xFFFFFFFF fails, but the parser keeps what the last successful parse gave, as
        // isSuccess and the payload length show.
        assertEquals(Failure, parser.run(b(0x1B, 0x1D, 0x29, 0x20, 0xFF, 0xFF, 0xFF, 0xFF)).status)
        assertTrue(parser.isSuccess)
        assertEquals(0x1234, parser.getPayloadLength())
        // The same parser then takes a reply with a different body and reports no success, with
        // status code 2.
        parser.run(spoolFrame(b(0x30, 0x01, 0x00, 0x01, 0x02)))
        assertFalse(parser.isSuccess)
        assertEquals(2, parser.getStatusCode())
        // A frame whose declared size is zero fails, while a valid frame one byte short waits.
        assertEquals(Failure, parser.run(spoolFrame(emptyList())).status)
        assertEquals(Incomplete, parser.run(spoolFrame(b(0x30, 0x34, 0x12, 0x00, 0x00)).dropLast(1)).status)
    }

    @Test
    fun jobStatusReply() {
        // After 0x31 and the size 3, the job id 258 = 0x0102 goes into the request low byte first.
        val parser = JobStatusParser(258)
        assertEquals(b(0x1B, 0x1D, 0x29, 0x20, 3, 0, 0, 0, 0x31, 0x02, 0x01), parser.bytes)
        // After the id come 0x00 for a detailed entry, 0x06, the elapsed time 0x10 = 16 over four
        // bytes, 0x04, the retry flag 1, the timeout 0x012C = 300, then the info JSON with its
        // size.
        val detailed = b(0x31, 0x02, 0x01, 0x00, 0x06, 0x10, 0, 0, 0, 0x04, 0x01, 0x2C, 0x01) + infoLength + info
        assertEquals(Success, parser.run(spoolFrame(detailed)).status)
        assertTrue(parser.isPresent && parser.isDetailed)
        with(parser.jobStatus) {
            assertEquals(listOf(258, 16, 300), listOf(jobId, elapsedTime, jobSettings.timeout))
            assertEquals(SpoolJobState.PrintSucceeded, jobState)
            assertEquals(SpoolJobReceivedInterface.Lan, jobReceivedInterface)
            assertTrue(jobSettings.isRetryEnabled)
            assertEquals(listOf("n", "app", "m", "os", "h"), listOf(jobSettings.note, appInfo, hostModel, hostOS, hostIpAddress))
        }
        // The fourth byte selects the answer: 0x00 is a detailed entry, 0x01 a present job without
        // detail, 0x02 no such job.
        parser.run(spoolFrame(b(0x31, 0x02, 0x01, 0x01)))
        assertTrue(parser.isPresent && !parser.isDetailed)
        parser.run(spoolFrame(b(0x31, 0x02, 0x01, 0x02)))
        assertFalse(parser.isPresent)
        // A frame that is complete by its size but cut after 0x06 fails rather than waits, and so
        // does a lead byte of 0x32 in place of 0x31.
        assertEquals(Failure, parser.run(spoolFrame(b(0x31, 0x02, 0x01, 0x00, 0x06))).status)
        assertEquals(Failure, parser.run(spoolFrame(b(0x32, 0x02, 0x01, 0x01))).status)
        assertEquals(Incomplete, parser.run(spoolFrame(detailed).dropLast(1)).status)
    }

    @Test
    fun jobListReply() {
        val parser = JobListParser(5000)
        assertEquals(b(0x1B, 0x1D, 0x29, 0x20, 3, 0, 0, 0, 0x32, 0xD0, 0x07), parser.bytes)
        // Each entry holds the job id, 0, and a state byte (3 reads as Printing, 1 as Accepted).
        // Then come 0x03, retry 0 and timeout 10, and the info JSON with its size.
        fun entry(id: Int, state: Int) = b(id, 0, state, 0, 0, 0, 0, 0x03, 0x00, 0x0A, 0x00) + infoLength + info
        // The header's second byte, 2, matches the two entries that follow; the same header with
        // only one entry fails.
        assertEquals(Success, parser.run(spoolFrame(b(0x32, 2, 0, 0) + entry(1, 3) + entry(2, 1))).status)
        assertTrue(parser.hasJobList())
        assertEquals(listOf(1, 2), parser.getJobs().map { it.jobId })
        assertEquals(listOf(SpoolJobState.Printing, SpoolJobState.Accepted), parser.getJobs().map { it.jobState })
        assertEquals(SpoolJobReceivedInterface.Bluetooth, parser.getJobs()[0].jobReceivedInterface)
        assertEquals(10, parser.getJobs()[0].jobSettings.timeout)

        val noList = JobListParser(1)
        // Zero entries with a last header byte of 1 is a success that carries no list.
        assertEquals(Success, noList.run(spoolFrame(b(0x32, 0, 0, 1))).status)
        assertFalse(noList.hasJobList())
        assertEquals(Failure, JobListParser(2).run(spoolFrame(b(0x32, 2, 0, 0) + entry(1, 3))).status)
    }

    @Test
    fun settingsReply() {
        val parser = ConfigParser("{}")
        // Settings requests use their own header, the size 3, 0x30, then the JSON text.
        assertEquals(b(0x1B, 0x1D, 0x29, 0x23, 3, 0, 0, 0, 0x30, '{'.code, '}'.code), parser.bytes)
        // The leading 0x00 is skipped, and the body 0x00 0x00 reads as enabled with value 0.
        assertEquals(Success, parser.run(b(0x00, 0x1B, 0x1D, 0x29, 0x23, 3, 0, 0, 0, 0x30, 0x00, 0x00)).status)
        assertTrue(parser.isEnabled)
        assertEquals(0, parser.value)
        val refused = ConfigParser("{}")
        // A body of 0x01 then 0x0A reads as refused with value 10. A value byte of 0x80 gives 128,
        // so it is read unsigned.
        refused.run(b(0x1B, 0x1D, 0x29, 0x23, 3, 0, 0, 0, 0x30, 0x01, 0x0A))
        assertFalse(refused.isEnabled)
        assertEquals(10, refused.value)
        refused.run(b(0x1B, 0x1D, 0x29, 0x23, 3, 0, 0, 0, 0x30, 0x01, 0x80))
        assertEquals(128, refused.value)
        // A declared size of 2 fails, and a body that has not yet arrived waits.
        assertEquals(Failure, ConfigParser("{}").run(b(0x1B, 0x1D, 0x29, 0x23, 2, 0, 0, 0, 0x30, 0x00)).status)
        assertEquals(Incomplete, ConfigParser("{}").run(b(0x1B, 0x1D, 0x29, 0x23, 3, 0, 0, 0, 0x30)).status)
    }

    @Test
    fun passwordReply() {
        val parser = PasswordParser(SettingsMode.User, "pw")
        // The password request carries 0x31 and the password bytes. The factory request without a
        // password uses another header byte, 0x3B, and carries only 0x31.
        assertEquals(b(0x1B, 0x1D, 0x29, 0x23, 3, 0, 0, 0, 0x31, 'p'.code, 'w'.code), parser.bytes)
        assertEquals(b(0x1B, 0x1D, 0x29, 0x3B, 1, 0, 0, 0, 0x31), PasswordParser(SettingsMode.Factory, null).bytes)
        val reply = b(0x1B, 0x1D, 0x29, 0x23, 5, 0, 0, 0, 0x31) + text("{\"a\"")
        // The text after 0x31 is returned as it is, not checked as JSON; here it is an unfinished
        // object.
        assertEquals(Success, parser.run(reply).status)
        assertEquals("{\"a\"", parser.text)
        // The factory parser does not fail on the user-mode reply but keeps waiting.
        assertEquals(Incomplete, PasswordParser(SettingsMode.Factory, null).run(reply).status)
        assertEquals(Incomplete, parser.run(reply.dropLast(1)).status)
        // A declared size of 0, or 0x32 in place of 0x31, fails.
        assertEquals(Failure, parser.run(b(0x1B, 0x1D, 0x29, 0x23, 0, 0, 0, 0, 0x31)).status)
        assertEquals(Failure, parser.run(b(0x1B, 0x1D, 0x29, 0x23, 1, 0, 0, 0, 0x32)).status)
    }

    @Test
    fun identifiersReply() {
        val parser = AddressParser()
        assertEquals(b(0x1B, 0x1D, 0x29, 0x49, 0x01, 0x00, 0x31), parser.bytes)
        // The reply repeats the request bytes, then gives comma-separated key=value pairs ended by
        // 0x0A 0x00.
        val reply = parser.bytes + text("BtAdS=00:11:62:AA:BB:CC,LaNmA=zz,UsSrN=SN1") + b(0x0A, 0x00)
        // The stray 0x55 bytes on both sides are left out of the range.
        assertEquals(Range(1, reply.size + 1), parser.run(b(0x55) + reply + b(0x55)).range)
        // The Bluetooth address loses its colons, the LaNmA entry zz yields no MAC address, and
        // the serial number is kept as written.
        assertEquals("001162AABBCC", parser.getAddress(AddressType.BluetoothAddress))
        assertNull(parser.getAddress(AddressType.MacAddress))
        assertEquals("SN1", parser.getAddress(AddressType.UsbSerialNumber))
        assertEquals(Incomplete, AddressParser().run(reply.dropLast(1)).status)
    }

    @Test
    fun monitorReplies() {
        val input = FlagParser()
        val data = BinaryBlockParser()
        val display = ModeSelectParser()
        assertEquals(b(0x1B, 0x1E, 0x42, 0x31, 0x1B, 0x1D, 0x42, 0x32, 0x1B, 0x1E, 0x42, 0x41), input.bytes + data.bytes + display.bytes)
        // After the echoed header, 0x02 sets flag2 and leaves flag1 clear.
        assertEquals(Range(1, 6), input.run(b(0x00, 0x1B, 0x1E, 0x42, 0x31, 0x02)).range)
        assertTrue(input.flag2 && !input.flag1)
        // A two-byte size, low byte first, counts the payload bytes after the header: 3 gives ABC
        // and a range of 4 + 2 + 3 = 9 bytes.
        assertEquals(Range(0, 9), data.run(b(0x1B, 0x1D, 0x42, 0x32, 0x03, 0x00) + text("ABC")).range)
        assertEquals(text("ABC"), data.payload)
        // One of three payload bytes is not enough.
        assertEquals(Incomplete, BinaryBlockParser().run(b(0x1B, 0x1D, 0x42, 0x32, 0x03, 0x00, 0x41)).status)
        // 0x02 after the header reads as connected.
        assertEquals(Success, display.run(b(0x1B, 0x1E, 0x42, 0x41, 0x02)).status)
        assertTrue(display.isConnected)
    }
}
