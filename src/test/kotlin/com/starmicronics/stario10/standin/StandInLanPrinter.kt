package com.starmicronics.stario10.standin

import java.io.File
import standin.printer.StandInPrinter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Starts the stand-in printer (a device, stubs/printer) inside the network namespace "printer" (stubs/netns.sh), where
 * it answers on 10.231.7.2, and stops it on [close]. [args] are its settings ("--model", "MCL32 (STR-001)", ...).
 * Everything it reports ("9100 cmd <hex>", "9100 data <hex>", "9100 job <id> <hex>", ...) lands in [records].
 */
class StandInLanPrinter(vararg args: String) : AutoCloseable {
    /**
     * The reader thread appends while tests read, so this is a copy-on-write list.
     */
    val records: MutableList<String> = CopyOnWriteArrayList()
    private val process: Process

    init {
        // Falls back to the working directory when project.root is not set.
        val root = System.getProperty("project.root") ?: System.getProperty("user.dir")
        check(ProcessBuilder("$root/stubs/netns.sh", "up").inheritIO().start().waitFor() == 0) { "netns.sh up failed" }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the printer on the tests' own JVM and class path inside the namespace. Its stderr
        // goes to the test output.
        process = ProcessBuilder(listOf("ip", "netns", "exec", "printer", java, "-cp", System.getProperty("java.class.path"),
            "standin.printer.MainKt") + args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { records.add(it) } }
        // Construction blocks until the printer reports "ready".
        await(0) { it == "ready" }
    }

    /** Sends a state command ("cover open", "paper empty", "input 0a0b", "display off", ...) and waits until it applies. */
    fun send(command: String) {
        // The index is taken before writing, so an earlier "ok" for the same command cannot match.
        val from = records.size
        process.outputStream.write("$command\n".toByteArray())
        process.outputStream.flush()
        await(from) { it == "ok $command" }
    }

    /** Waits for a record at index [from] or later that satisfies [predicate], and returns it. */
    fun await(from: Int = 0, timeoutMs: Long = 10000, predicate: (String) -> Boolean): String {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            records.drop(from).firstOrNull(predicate)?.let { return it }
            // Fails at once if the process has ended, instead of waiting out the timeout.
            check(process.isAlive) { "the stand-in printer ended: $records" }
            Thread.sleep(10)
        }
        throw AssertionError("no such record from the stand-in printer: $records")
    }

    /** The print data received on [channel], in order. */
    fun data(channel: String = "9100"): ByteArray = records.filter { it.startsWith("$channel data ") }
        .fold(ByteArray(0)) { all, line -> all + StandInPrinter.unhex(line.substringAfterLast(' ')) }

    override fun close() {
        // Asks the process to quit, ignoring errors if it has already ended. If it is still
        // running after 5 s, it is killed.
        runCatching { process.outputStream.write("quit\n".toByteArray()); process.outputStream.flush() }
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }
}
