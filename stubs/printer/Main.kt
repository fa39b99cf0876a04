// Stand-in for the printer (a device), written from the project's wire formats: the process that serves one
// StandInPrinter on the network, meant to run inside the "printer" network namespace (stubs/netns.sh).
// Arguments: pairs "--<setting> <value>" (see StandInPrinter.configure), e.g. --model "MCL32 (STR-001)" --spooler true.
// It answers discovery queries on UDP 22222 and serves TCP 9100 (printing) and 9101 (status). It prints "ready" once
// listening, then one line per thing received (see StandInPrinter). On stdin it takes state commands, one a line
// (see StandInPrinter.command), answering "ok <line>" or "unknown <line>"; "quit" or the end of stdin stops it.
package standin.printer

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val printer = StandInPrinter()
    args.toList().chunked(2).forEach { (key, value) -> printer.configure(key.removePrefix("--"), value) }
    printer.record = { line -> synchronized(System.out) { println(line); System.out.flush() } }

    val udp = DatagramSocket(22222)
    thread(isDaemon = true) {
        val buffer = ByteArray(1024)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            udp.receive(packet)
            val reply = printer.discoveryReply(buffer.copyOf(packet.length)) ?: continue
            udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }
    for (port in listOf(9100, 9101)) {
        val server = ServerSocket(port)
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept().apply { tcpNoDelay = true }
                if (port == 9100) printer.connected(socket.inetAddress)
                thread(isDaemon = true) { socket.use { printer.session("$port").serve(it.getInputStream(), it.getOutputStream()) } }
            }
        }
    }
    printer.record("ready")

    while (true) {
        val line = readLine()?.trim() ?: break
        if (line == "quit") break
        printer.record((if (printer.command(line)) "ok " else "unknown ") + line)
    }
    exitProcess(0)
}
