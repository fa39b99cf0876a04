// Stand-in for the printer (a device). It is written from the wire formats that the project's own command builders
// and parsers define (command/, commandparser/, printerport/, printercontrol/, monitor/); it is no printer firmware.
// One instance holds the model settings and the printer state. Each connection is a Session named by its channel:
// "9100" and "9101" for TCP (Main.kt serves them; Star answers on 9100 come inside a status frame's ':B' block, as
// printerport/BufferedStatusPort reads them), any other name ("bt", "usb") for the raw byte protocol a test drives
// itself: serve(input, output) on a Bluetooth socket's streams, or write/read from a USB endpoint.
// Everything received is reported through `record` (by default into `records`): "<channel> cmd <hex>" for a command
// it knows, "<channel> data <hex>" for a run of print data, "<channel> job <id> <hex>" for a spool job it printed.
package standin.printer

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress

class StandInPrinter {
    enum class Emulation { Star, EscPos, EscPosMobile }

    class Job(val id: Int, val retry: Boolean, val timeout: Int, val info: ByteArray, val data: ByteArray,
              val interfaceCode: Int, val channel: String) {
        val received = System.currentTimeMillis()
        var state = 1 // Accepted
    }

    // Model settings (set from the command line or "set <key> <value>", see configure).
    var deviceModel = "MCP31 (STR-001)"
    var nameDetail = ""
    var firmware = "mC-Print3 Ver1.0"
    var nicName = "STAND-IN NIC"
    var hostName = "stand-in"
    var mac = "00:11:62:AA:BB:CC"
    var ip = "10.231.7.2"
    var mask = "255.255.255.0"
    var gateway = "10.231.7.1"
    var bluetoothAddress = "00:11:62:AA:BB:CC"
    var usbSerial = "ABC12345"
    var emulation = Emulation.Star
    var hasSpooler = false
    var hasSettings = false
    var hasInputDevice = false
    var hasDisplay = false
    var password = ""
    var settingsText = "{}"
    var factorySettingsText = "{}"
    var spoolCapacity = 1 shl 20

    // State (changed by the stdin commands, see command).
    var coverOpen = false
    var paperEmpty = false
    var paperNearEmpty = false
    var paperPresent = false
    var drawerOpen = false
    var inputConnected = true
    var displayConnected = true
    var spoolerEnabled = true
    private val inputData = ByteArrayOutputStream()
    private var etbCounter = 0
    private var lastClient: InetAddress? = null
    val jobs = mutableListOf<Job>()
    val records: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    var record: (String) -> Unit = { records.add(it) }

    private val hasError get() = coverOpen || paperEmpty

    fun configure(key: String, value: String) {
        when (key) {
            "model" -> deviceModel = value
            "name-detail" -> nameDetail = value
            "firmware" -> firmware = value
            "nic-name" -> nicName = value
            "host-name" -> hostName = value
            "mac" -> mac = value
            "ip" -> ip = value
            "mask" -> mask = value
            "gateway" -> gateway = value
            "bluetooth" -> bluetoothAddress = value
            "usb-serial" -> usbSerial = value
            "emulation" -> emulation = Emulation.valueOf(value)
            "spooler" -> hasSpooler = value.toBoolean()
            "settings" -> hasSettings = value.toBoolean()
            "input-device" -> hasInputDevice = value.toBoolean()
            "display" -> hasDisplay = value.toBoolean()
            "password" -> password = value
            "settings-text" -> { settingsText = value; factorySettingsText = value }
            "spool-capacity" -> spoolCapacity = value.toInt()
            else -> throw IllegalArgumentException("unknown setting $key")
        }
    }

    /** Applies one state command; returns false for a line it does not know. */
    fun command(line: String): Boolean = synchronized(this) {
        val w = line.trim().split(Regex("\\s+"), limit = 3)
        when (w[0] + " " + w.getOrElse(1) { "" }) {
            "cover open" -> coverOpen = true
            "cover close" -> coverOpen = false
            "paper ok" -> { paperEmpty = false; paperNearEmpty = false }
            "paper near-empty" -> { paperEmpty = false; paperNearEmpty = true }
            "paper empty" -> { paperEmpty = true; paperNearEmpty = true }
            "paper held" -> paperPresent = true
            "paper taken" -> paperPresent = false
            "drawer open" -> drawerOpen = true
            "drawer close" -> drawerOpen = false
            "input on" -> inputConnected = true
            "input off" -> inputConnected = false
            "display on" -> displayConnected = true
            "display off" -> displayConnected = false
            "spooler on" -> spoolerEnabled = true
            "spooler off" -> spoolerEnabled = false
            else -> when {
                w[0] == "input" && w.size == 2 -> inputData.write(unhex(w[1]))
                w[0] == "set" && w.size == 3 && runCatching { configure(w[1], w[2]) }.isSuccess -> {}
                else -> return false
            }
        }
        advanceJobs()
        true
    }

    fun connected(client: InetAddress) = synchronized(this) { lastClient = client }

    fun session(channel: String) = Session(channel)

    /**
     * The 500-byte answer to a 28-byte discovery query ("STR_BCAST", "RQ<version>"), laid out as
     * commandparser/ResponseParser reads it; null for anything else.
     */
    fun discoveryReply(query: ByteArray): ByteArray? = synchronized(this) {
        val ascii = String(query, Charsets.US_ASCII)
        if (query.size < 28 || !ascii.startsWith("STR_BCAST") || ascii.substring(16, 18) != "RQ") return null
        val r = ByteArray(500)
        fun text(at: Int, s: String, width: Int) = s.toByteArray().copyInto(r, at, 0, minOf(width, s.toByteArray().size))
        fun be16(at: Int, v: Int) { r[at] = (v shr 8).toByte(); r[at + 1] = v.toByte() }
        fun ipv4(at: Int, s: String) = s.split('.').forEachIndexed { k, p -> r[at + k] = p.toInt().toByte() }
        text(0, "STR_BCAST", 16)
        text(16, "RS" + ascii.substring(18, 24).trimEnd('\u0000'), 8)
        be16(24, 500); be16(26, 34); be16(28, 116); be16(30, 138); be16(32, 300)
        // General section
        be16(34, 82); text(36, nicName, 16); text(52, "1.0.0", 8); text(60, "1.0.0", 8); text(68, "1.0", 8)
        text(76, "04", 2)
        unhex(mac.replace(":", "").replace("-", "")).copyInto(r, 78, 0, 6)
        ipv4(88, ip); text(92, "STATIC", 16); ipv4(108, mask); ipv4(112, gateway)
        // Network settings section: configuration print on ("0"), static address (DHCP and RARP off), multi-session on
        be16(116, 22); text(118, "00", 2); ipv4(120, ip); ipv4(124, mask); ipv4(128, gateway)
        text(132, "01", 2); text(134, "01", 2); text(136, "00", 2)
        // Device section
        be16(138, 162); text(140, "stand-in", 32); text(172, emulation.name, 32); text(204, deviceModel, 64)
        text(268, "printer", 32)
        // Host section: the port in use, the last client's address and the current status frame
        be16(300, 200); text(302, hostName, 64); be16(366, 9100); ipv4(368, lastClient?.hostAddress ?: "0.0.0.0")
        statusHeader(false).copyInto(r, 372)
        text(404, nameDetail, 64); text(468, usbSerial, 32)
        r
    }

    /** Star status frame (commandparser/CommandParser): 9 header bytes, and an extended ':B' block for a payload. */
    private fun statusHeader(extended: Boolean): ByteArray {
        val h = ByteArray(9)
        h[0] = 0x23 // header length 9
        h[1] = (0x02 or if (extended) 0x80 else 0).toByte()
        h[2] = ((if (coverOpen) 0x20 else 0) or (if (hasError) 0x08 else 0) or (if (drawerOpen) 0x04 else 0)).toByte()
        h[5] = ((if (paperEmpty) 0x08 else 0) or (if (paperNearEmpty) 0x04 else 0)).toByte()
        h[6] = (if (paperPresent) 0x02 else 0).toByte()
        h[7] = (((etbCounter and 0x18) shl 2) or ((etbCounter and 0x07) shl 1)).toByte()
        return h
    }

    private fun statusFrame(payload: ByteArray? = null): ByteArray {
        if (payload == null) return statusHeader(false)
        val n = 5 + payload.size
        // Block: one filler byte (the parser looks for ':' from the block's second byte), ':' 'B', length, payload.
        return statusHeader(true) + byteArrayOf((n shr 8).toByte(), n.toByte(), 0, ':'.code.toByte(),
            'B'.code.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
    }

    /** ESC/POS answers: the 4-byte status on 9101 (commandparser/StatusParser) and DLE EOT n (MultiStatusByteParser). */
    private fun escPosStatus(): ByteArray = byteArrayOf(
        (0x10 or (if (drawerOpen) 0x04 else 0) or (if (hasError) 0x08 else 0) or (if (coverOpen) 0x20 else 0)).toByte(),
        0, ((if (paperNearEmpty) 0x03 else 0) or (if (paperEmpty) 0x0C else 0)).toByte(), 0)

    private fun dleEot(n: Int): Int = 0x12 or when (n) {
        1 -> (if (drawerOpen) 0x04 else 0) or (if (hasError) 0x08 else 0)
        2 -> (if (coverOpen) 0x04 else 0) or (if (paperEmpty) 0x20 else 0)
        4 -> (if (paperNearEmpty) 0x0C else 0) or (if (paperEmpty) 0x60 else 0)
        else -> 0
    }

    /** The one status byte of the mobile ESC/POS models (commandparser/SingleStatusByteParser). */
    private fun mobileStatus(): Int = 0x30 or (if (paperEmpty) 0x01 else 0) or (if (coverOpen) 0x02 else 0)

    /** A waiting spool job prints once the printer has no error; it fails when its timeout (seconds) runs out first. */
    private fun advanceJobs() {
        for (j in jobs) if (j.state == 1 || j.state == 5) {
            if (!hasError) {
                j.state = 6
                record("${j.channel} job ${j.id} ${hex(j.data)}")
            } else if (j.timeout > 0 && System.currentTimeMillis() - j.received > j.timeout * 1000L) {
                j.state = 8
            } else {
                j.state = 5
            }
        }
    }

    /** One job entry as commandparser/JobListParser reads it: id, state, elapsed, interface, retry, timeout, info. */
    private fun jobEntry(j: Job): ByteArray = le(j.id, 2) + byteArrayOf(j.state.toByte()) +
        le(((System.currentTimeMillis() - j.received) / 1000).toInt(), 4) +
        byteArrayOf(j.interfaceCode.toByte(), (if (j.retry) 1 else 0).toByte()) + le(j.timeout, 2) + le(j.info.size, 2) + j.info

    /** Spool frames 1B 1D 29 20 LEN32 payload (command/JobCommands): submit 30, job status 31, job list 32. */
    private fun spool(p: ByteArray, channel: String): ByteArray {
        advanceJobs()
        val answer = when (p[0].toInt()) {
            0x30 -> {
                val infoLength = u(p, 4) + 256 * u(p, 5)
                val data = p.copyOfRange(6 + infoLength, p.size)
                if (!spoolerEnabled) byteArrayOf(0x30, 0, 0, 1, 3)
                else if (jobs.sumOf { if (it.state < 6) it.data.size else 0 } + data.size > spoolCapacity) byteArrayOf(0x30, 0, 0, 1, 2)
                else {
                    val job = Job((jobs.lastOrNull()?.id ?: 0) % 0xFFFF + 1, p[1].toInt() == 1, u(p, 2) + 256 * u(p, 3),
                        p.copyOfRange(6, 6 + infoLength), data, if (channel[0].isDigit()) 4 else if (channel == "bt") 3 else 0, channel)
                    jobs.add(job)
                    advanceJobs()
                    byteArrayOf(0x30) + le(job.id, 2) + byteArrayOf(0, 0)
                }
            }
            0x31 -> {
                val id = u(p, 1) + 256 * u(p, 2)
                val job = jobs.lastOrNull { it.id == id }
                if (!spoolerEnabled) byteArrayOf(0x31, p[1], p[2], 2)
                else if (job == null) byteArrayOf(0x31, p[1], p[2], 1)
                else jobEntry(job).let { byteArrayOf(0x31, p[1], p[2], 0) + it.copyOfRange(2, it.size) }
            }
            0x32 -> {
                val listed = jobs.takeLast(u(p, 1) + 256 * u(p, 2))
                if (!spoolerEnabled) byteArrayOf(0x32, 0, 0, 1)
                else listed.fold(byteArrayOf(0x32) + le(listed.size, 2) + byteArrayOf(0)) { a, j -> a + jobEntry(j) }
            }
            else -> return ByteArray(0)
        }
        return frame(0x20, answer)
    }

    /**
     * Settings frames (command/CommandFactory): 1B 1D 29 23 LEN32 30 <json> sets the user settings, answered with
     * 30 <enabled> <value> (commandparser/ConfigParser): Applied (0) when the printer is ready, Accepted (1) when it
     * keeps them until it is ready, JSON format error (6) for text that is no JSON object. 1B 1D 29 <area> LEN32 31
     * <password> reads the user (23) or factory (3B) settings; a wrong user password is answered 30 01 0A (invalid
     * password), which the reading parser (commandparser/PasswordParser) does not accept.
     */
    private fun settings(area: Int, p: ByteArray): ByteArray = when {
        p[0].toInt() == 0x30 && area == 0x23 -> {
            val text = String(p, 1, p.size - 1, Charsets.UTF_8)
            if (!isJsonObject(text)) frame(0x23, byteArrayOf(0x30, 1, 6))
            else { settingsText = text; frame(0x23, byteArrayOf(0x30, 0, if (hasError) 1 else 0)) }
        }
        p[0].toInt() == 0x31 && area == 0x3B -> frame(0x3B, byteArrayOf(0x31) + factorySettingsText.toByteArray())
        p[0].toInt() == 0x31 && String(p, 1, p.size - 1, Charsets.UTF_8) != password -> frame(0x23, byteArrayOf(0x30, 1, 10))
        p[0].toInt() == 0x31 -> frame(0x23, byteArrayOf(0x31) + settingsText.toByteArray())
        else -> ByteArray(0)
    }

    private fun frame(kind: Int, payload: ByteArray) = byteArrayOf(0x1B, 0x1D, 0x29, kind.toByte()) + le(payload.size, 4) + payload

    inner class Session(val channel: String) {
        private var pending = ByteArray(0)
        private val dataRun = ByteArrayOutputStream()
        private val outbox = ByteArrayOutputStream()
        private var ackFlag = false
        var asb = false
        var nsb = false

        /** Consumes received bytes and returns what the printer answers to them. */
        fun receive(bytes: ByteArray): ByteArray = synchronized(this@StandInPrinter) {
            val buffer = pending + bytes
            val out = ByteArrayOutputStream()
            var i = 0
            while (i < buffer.size) {
                val n = length(buffer, i)
                if (n < 0) break
                if (n == 0) {
                    dataRun.write(buffer[i].toInt())
                    i++
                    continue
                }
                flushData()
                val command = buffer.copyOfRange(i, i + n)
                record("$channel cmd ${hex(command)}")
                handle(command, out)
                i += n
            }
            pending = buffer.copyOfRange(i, buffer.size)
            out.toByteArray()
        }

        /** For a USB endpoint: an OUT transfer; its answers wait for the IN transfers (read). */
        fun write(bytes: ByteArray) = synchronized(this@StandInPrinter) { outbox.write(receive(bytes)) }

        /** For a USB endpoint: an IN transfer; a status frame while the host asks for one on every read (1B 1E 61, bit 2). */
        fun read(max: Int): ByteArray = synchronized(this@StandInPrinter) {
            if (outbox.size() == 0 && nsb) outbox.write(statusFrame())
            val all = outbox.toByteArray()
            val n = minOf(max, all.size)
            outbox.reset()
            outbox.write(all, n, all.size - n)
            all.copyOf(n)
        }

        fun close() = synchronized(this@StandInPrinter) {
            dataRun.write(pending)
            pending = ByteArray(0)
            flushData()
        }

        /** Serves one connection: reads until the peer closes, writing each answer back. */
        fun serve(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    val reply = receive(buffer.copyOf(n))
                    if (reply.isNotEmpty()) {
                        output.write(reply)
                        output.flush()
                    }
                }
            } catch (e: IOException) {
            } finally {
                close()
            }
        }

        private fun flushData() {
            if (dataRun.size() > 0) record("$channel data ${hex(dataRun.toByteArray())}")
            dataRun.reset()
        }

        /** Length of the command at b[i], 0 when b[i] is print data, -1 when more bytes are needed to tell. */
        private fun length(b: ByteArray, i: Int): Int {
            if (channel == "9101") {
                // Status connection: Star asks with a count byte and that many bytes (32 + 50 x 00), ESC/POS with 33.
                return if (emulation != Emulation.Star) 1 else if (b.size - i > u(b, i)) u(b, i) + 1 else -1
            }
            if (b[i].toInt() == 0 && dataRun.size() == 0) return 1
            val patterns = when (emulation) {
                Emulation.Star -> STAR
                Emulation.EscPos -> ESC_POS
                Emulation.EscPosMobile -> MOBILE
            } + COMMON
            for (p in patterns) {
                val n = match(b, i, p)
                if (n != 0) return n
            }
            if (emulation == Emulation.EscPosMobile) return 0
            // Length-framed commands 1B 1D 29 <kind>: a 2-byte length for kind 49, a 4-byte length for the others.
            val head = match(b, i, intArrayOf(0x1B, 0x1D, 0x29, -1))
            if (head <= 0) return head
            val kind = u(b, i + 3)
            val size = if (kind == 0x49) 2 else if (kind == 0x20 || kind == 0x23 || kind == 0x3B) 4 else return 0
            if (b.size < i + 4 + size) return -1
            val total = 4 + size + (0 until size).sumOf { u(b, i + 4 + it) shl (8 * it) }
            return if (b.size < i + total) -1 else total
        }

        private fun handle(c: ByteArray, out: ByteArrayOutputStream) {
            fun reply(bytes: ByteArray) = out.write(if (channel == "9100" && emulation == Emulation.Star) statusFrame(bytes) else bytes)
            val k = c.map { it.toInt() and 0xFF }
            if (channel == "9101") return out.write(if (emulation == Emulation.Star) statusFrame() else escPosStatus())
            when {
                k == listOf(0x17) -> etbCounter = (etbCounter + 1) % 32
                k == listOf(0x1B, 0x06, 0x01) -> out.write(statusFrame())
                k.take(3) == listOf(0x1B, 0x1E, 0x61) -> {
                    asb = k[3] and 1 != 0
                    nsb = k[3] and 2 != 0
                    if (asb) out.write(statusFrame())
                }
                k.take(3) == listOf(0x1B, 0x1E, 0x45) -> etbCounter = 0
                // ESC/POS ETB control: 02 clears the counter, 01 counts, 00 asks for it (commandparser/EtbCounterParser).
                k.take(3) == listOf(0x1B, 0x1D, 0x03) && emulation == Emulation.EscPos -> when (k[3]) {
                    2 -> etbCounter = 0
                    1 -> etbCounter = (etbCounter + 1) % 256
                    0 -> out.write(byteArrayOf(0x1B, 0x1D, 0x03, 0, 0, 0, etbCounter.toByte(), 0))
                }
                k[0] == 0x10 && emulation == Emulation.EscPos -> out.write(dleEot(k[2]))
                k == listOf(0x1B, 0x76) && emulation == Emulation.EscPos ->
                    out.write((if (paperNearEmpty) 0x03 else 0) or (if (paperEmpty) 0x0C else 0))
                (k[0] == 0x10 || k == listOf(0x1B, 0x76)) && emulation == Emulation.EscPosMobile -> out.write(mobileStatus())
                // Mobile ESC/POS: flag on (05), flag off (06) answered with the flag's state, '&' on or '\'' off.
                k.take(3) == listOf(0x1B, 0x1C, 0x15) -> when (k[3]) {
                    5 -> ackFlag = true
                    6 -> { out.write(if (ackFlag) 0x26 else 0x27); ackFlag = false }
                }
                k == listOf(0x1B, 0x1D) -> reply(firmware.toByteArray() + byteArrayOf(0x0A, 0))
                k == listOf(0x1B, 0x23, 0x2A, 0x0A, 0x00) ->
                    reply(byteArrayOf(0x1B, 0x23, 0x2A, 0x2C) + firmware.toByteArray() + byteArrayOf(0x0A, 0))
                k == listOf(0x1B, 0x1E, 0x42, 0x31) && hasInputDevice ->
                    reply(byteArrayOf(0x1B, 0x1E, 0x42, 0x31, if (inputConnected) 0x02 else 0))
                k == listOf(0x1B, 0x1D, 0x42, 0x32) && hasInputDevice -> {
                    val data = inputData.toByteArray()
                    inputData.reset()
                    reply(byteArrayOf(0x1B, 0x1D, 0x42, 0x32) + le(data.size, 2) + data)
                }
                k == listOf(0x1B, 0x1E, 0x42, 0x41) && hasDisplay ->
                    reply(byteArrayOf(0x1B, 0x1E, 0x42, 0x41, if (displayConnected) 0x02 else 0))
                k.take(4) == listOf(0x1B, 0x1D, 0x29, 0x49) && k.getOrNull(6) == 0x31 -> {
                    val ids = listOf("BtAdS=" to bluetoothAddress, "LaNmA=" to mac, "UsSrN=" to usbSerial)
                        .filter { it.second.isNotEmpty() }.joinToString(",") { it.first + it.second }
                    reply(c.copyOfRange(0, 7) + ids.toByteArray() + byteArrayOf(0x0A, 0))
                }
                k.take(4) == listOf(0x1B, 0x1D, 0x29, 0x20) && hasSpooler && c.size > 8 ->
                    reply(spool(c.copyOfRange(8, c.size), channel))
                k.take(3) == listOf(0x1B, 0x1D, 0x29) && (k[3] == 0x23 || k[3] == 0x3B) && hasSettings && c.size > 8 ->
                    settings(k[3], c.copyOfRange(8, c.size)).let { if (it.isNotEmpty()) reply(it) }
            }
        }
    }

    companion object {
        private const val ANY = -1
        private fun p(vararg b: Int) = b
        private val COMMON = listOf(p(0x1B, 0x23, 0x2A, 0x0A, 0x00), p(0x1B, 0x1E, 0x42, 0x31), p(0x1B, 0x1D, 0x42, 0x32),
            p(0x1B, 0x1E, 0x42, 0x41))
        private val STAR = listOf(p(0x04), p(0x17), p(0x1B, 0x06, 0x01), p(0x1B, 0x1E, 0x61, ANY), p(0x1B, 0x1E, 0x45, ANY),
            p(0x1B, 0x2A, 0x72, 0x42), p(0x1B, 0x1D, 0x03, ANY, 0, 0), p(0x10, 0x04, ANY))
        private val ESC_POS = listOf(p(0x1B, 0x1D, 0x03, ANY, 0, 0), p(0x10, 0x04, ANY), p(0x1B, 0x76), p(0x1D, 0x61, ANY))
        private val MOBILE = listOf(p(0x1B, 0x1C, 0x15, ANY, 0, 0), p(0x1B, 0x76), p(0x10, 0x04, ANY), p(0x1B, 0x1D))

        /** The pattern's length if b matches it at i, -1 if the bytes so far match but end early, else 0. */
        private fun match(b: ByteArray, i: Int, pattern: IntArray): Int {
            for (k in pattern.indices) {
                if (i + k >= b.size) return -1
                if (pattern[k] != ANY && u(b, i + k) != pattern[k]) return 0
            }
            return pattern.size
        }

        private fun u(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
        private fun le(v: Int, size: Int) = ByteArray(size) { (v shr (8 * it)).toByte() }
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        /** A small JSON syntax check: one object, with strings, numbers, true/false/null, arrays and objects inside. */
        private fun isJsonObject(s: String): Boolean {
            var i = 0
            fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
            fun str(): Boolean {
                ws()
                if (i >= s.length || s[i] != '"') return false
                i++
                while (i < s.length && s[i] != '"') i += if (s[i] == '\\') 2 else 1
                return i++ < s.length
            }
            fun value(): Boolean {
                ws()
                if (i >= s.length) return false
                fun members(close: Char, item: () -> Boolean): Boolean {
                    i++; ws()
                    if (i < s.length && s[i] == close) { i++; return true }
                    while (true) {
                        if (!item()) return false
                        ws()
                        if (i >= s.length) return false
                        if (s[i++] == close) return true
                        if (s[i - 1] != ',') return false
                    }
                }
                // Looser than standard JSON: numbers with leading zeros such as 01, any character
                // after a backslash, and raw control characters inside strings all pass this
                // check.
                return when (s[i]) {
                    '{' -> members('}') { str() && run { ws(); i < s.length && s[i++] == ':' } && value() }
                    '[' -> members(']') { value() }
                    '"' -> str()
                    else -> Regex("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null").matchAt(s, i)?.also { i = it.range.last + 1 } != null
                }
            }
            ws()
            return i < s.length && s[i] == '{' && value() && run { ws(); i == s.length }
        }
    }
}
