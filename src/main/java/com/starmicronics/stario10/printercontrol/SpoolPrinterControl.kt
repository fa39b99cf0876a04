/*
 * Drives a Star printer over a PrinterPort in two ways. Readiness and completion are tracked by
 * polling status for the ETB counter and the paper-present flag. Spooler and Star Configuration
 * requests write a parser-built command, then feed the accumulated reply bytes back to that parser
 * until it reports success or failure. Most methods start a Stopwatch against one millisecond
 * budget, pass the remaining time to each port call, and turn an overrun into a typed StarIO10
 * exception that is logged before it is thrown. waitForPrinterReady clears the ETB counter that
 * waitForCompletion later expects to read as 1, so completion checks rely on readiness having run
 * first.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.StarIO10AuthenticationException
import com.starmicronics.stario10.StarIO10BadResponseException
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.command.ConfigCommands
import com.starmicronics.stario10.command.MarkerCommands
import com.starmicronics.stario10.command.ResponseCommands
import com.starmicronics.stario10.command.SettingCommands
import com.starmicronics.stario10.command.SettingsMode
import com.starmicronics.stario10.commandparser.BinaryCommandParser
import com.starmicronics.stario10.commandparser.ConfigParser
import com.starmicronics.stario10.commandparser.JobListParser
import com.starmicronics.stario10.commandparser.JobStatusParser
import com.starmicronics.stario10.commandparser.ParseState
import com.starmicronics.stario10.commandparser.PasswordParser
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.util.Stopwatch

/**
 * Both support flags default to false; they are read by checkSpoolPrintSupported and
 * checkStarConfigSupported, and by waitForCompletion to choose its polling interval.
 */
internal class SpoolPrinterControl(override val port: PrinterPort,
                                 override val isSpoolPrintSupported: Boolean = false,
                                 override val isStarConfigSupported: Boolean = false) : AbstractPrinterControl(port, isSpoolPrintSupported, isStarConfigSupported) {
    /**
     * Checks status once, sends an initialize sequence, then polls until the ETB counter reads 0
     * with no paper present. Each port call gets the timeout minus the elapsed time: with timeout
     * 3000 and 1200 ms gone, the next getStatus receives 1800.
     */
    override fun waitForPrinterReady(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        var status = this.port.getStatus(timeout - stopwatch.elapsed().toInt())
        // An error seen before anything is written aborts at once, outside the try block, so it
        // keeps the DeviceHasError code even if time has already run out.
        if (status.hasError) {
            val exception = StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, status)
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }

        // Initialize, enable print settings, clear the ETB counter and reset sensing go out in one
        // write, so the counter starts from 0 for the wait below and for waitForCompletion.
        val commands = ArrayList<Byte>()
        commands.addAll(MarkerCommands.MarkerCommand.initialize().toList())
        commands.addAll(ConfigCommands.PrintSettings.enable().toList())
        commands.addAll(ResponseCommands.StatusCommands.clearEtbCounter().toList())
        commands.addAll(SettingCommands.SenseCommands.reset().toList())
        this.port.write(commands, timeout - stopwatch.elapsed().toInt())

        try {
            while (true) {
                // Status is re-read on each pass with the remaining budget; an error found here is
                // thrown inside the try, so the catch block logs it once.
                status = this.port.getStatus(timeout - stopwatch.elapsed().toInt())
                if (status.hasError) {
                    throw StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, status)
                }

                // Ready once the ETB counter is cleared and no paper is held.
                val etbCounter = status.detailInternal.etbCounter
                // A null counter counts as not ready, and paperPresent must be exactly false, so a
                // null paper flag also keeps polling.
                if (etbCounter != null && (etbCounter == 0 && status.detailInternal.paperPresent == false)) {
                    break
                }

                // While within budget it polls every 100 ms; once past the budget, the empty
                // StarIO10Exception only jumps to the catch block, which replaces it with a
                // timeout-specific exception.
                if (timeout >= stopwatch.elapsed()) {
                    Thread.sleep(100)
                } else {
                    throw StarIO10Exception("")
                }
            }
        } catch (e: StarIO10Exception) {
            val exception: StarIO10Exception
            // After the budget is spent, the last polled status decides the reason: held paper
            // gives PrinterHoldingPaper, and anything else gives a generic initialize failure. A
            // StarIO10Exception raised before that point, such as the DeviceHasError above, is
            // rethrown unchanged.
            if (timeout < stopwatch.elapsed()) {
                exception = if (status.detailInternal.paperPresent == true) {
                    StarIO10UnprintableException("Printer is holding paper.", StarIO10ErrorCode.PrinterHoldingPaper, status)
                } else {
                    StarIO10UnprintableException("Initialize failed.", status = status)
                }
            } else {
                exception = e
            }

            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }

        // Print settings are disabled again only on the successful path; every failure leaves
        // through the throw above.
        this.port.write(ConfigCommands.PrintSettings.disable().toList(), timeout - stopwatch.elapsed().toInt())
    }

    /**
     * Requests an ETB, then polls until the counter reads 1, one step past the 0 that
     * waitForPrinterReady waits for.
     */
    override fun waitForCompletion(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        val commands = ArrayList<Byte>()
        // sendEtb precedes enabling print settings, and both go in a single write.
        commands.addAll(ResponseCommands.StatusCommands.sendEtb().toList())
        commands.addAll(ConfigCommands.PrintSettings.enable().toList())

        try
        {
            this.port.write(commands, timeout - stopwatch.elapsed().toInt())
            // The first status is read right after the write, before any sleep, so an already
            // finished job returns without waiting.
            var status = this.port.getStatus(timeout - stopwatch.elapsed().toInt())

            while (true)
            {
                if (status.hasError)
                    throw StarIO10UnprintableException("Device has error.", StarIO10ErrorCode.DeviceHasError, status)

                val etbCounter  = status.detailInternal.etbCounter

                // Only a counter of exactly 1 ends the wait; null, 0 or any other value keeps
                // polling until the timeout.
                if (etbCounter != null) {
                    if (etbCounter == 1)
                        break
                }

                if (timeout >= stopwatch.elapsed())
                {
                    // Spool-capable printers are polled every 200 ms, others every 100 ms.
                    if (isSpoolPrintSupported)
                        Thread.sleep(200)
                    else
                        Thread.sleep(100)
                    status = this.port.getStatus(timeout - stopwatch.elapsed().toInt())
                }
                else
                    throw StarIO10Exception("")
            }
        } catch (e: Exception) {
            // Because the catch takes any Exception, port failures and the DeviceHasError above
            // are rethrown unchanged while time remains. Once the budget is exceeded, any of them
            // becomes PrintingTimeout with no status attached.
            val exception = if (timeout < stopwatch.elapsed()) {
                StarIO10UnprintableException("Print timed out.", StarIO10ErrorCode.PrintingTimeout)
            } else {
                e
            }
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    /**
     * Writes the sense command built with both flags true and returns without reading any reply;
     * the whole timeout goes to that one write.
     */
    fun flushPrinter(timeout: Int) {
        val sendStatus = SettingCommands.SenseCommands.build(true, true)

        this.port.write(sendStatus.toList(), timeout)
    }

    companion object {
        /**
         * Quiet window for drainBuffer: reading stops once this much time passes with no new
         * bytes.
         */
        private const val pollLimit = 50
    }

    /**
     * Writes the sense command built with both flags false, then discards whatever the port
     * returns until the quiet window passes or the overall timeout does.
     */
    fun drainBuffer(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        val sendStatus = SettingCommands.SenseCommands.build(false, false)

        // The write is given the full timeout, and the stopwatch started before it, so the write
        // and the read loop share one budget.
        this.port.write(sendStatus.toList(), timeout)

        val pollStopwatch = Stopwatch()
        pollStopwatch.start()

        // Discards incoming data until nothing has arrived for pollLimit ms.
        while (true)
        {
            // Reads are not paced by a sleep. Each non-empty chunk restarts the quiet window, so a
            // device that keeps sending ends in the overall timeout and BadResponse.
            val data = this.port.readBytes(1024)

            if (!data.isEmpty()) {
                pollStopwatch.restart()
            }

            if (SpoolPrinterControl.pollLimit < pollStopwatch.elapsed()) {
                break
            }

            // This is checked after the quiet-window test, so a drain that falls silent in time
            // returns normally even on its last pass.
            if (timeout < stopwatch.elapsed())
            {
                val exception: StarIO10Exception = StarIO10BadResponseException("Initialize failed.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }
        }
    }

    /**
     * Writes the job that BinaryCommandParser builds from data, settings and additionalInfo, then
     * reads until the parser reports a complete reply. An accepted job returns the parser's
     * payload length; a refused one maps the device status code to an exception.
     */
    override fun spool(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobAdditionalInfo, timeout: Int): Int {
        checkSpoolPrintSupported()

        val stopwatch = Stopwatch()
        stopwatch.start()

        val parser = BinaryCommandParser(data, starSpoolJobSettings, additionalInfo)

        this.port.write(parser.bytes, timeout - stopwatch.elapsed().toInt())

        // Reply bytes accumulate and the whole buffer is passed to parse on each pass, so the
        // parser sees every byte received so far, even when a reply is split across reads.
        val sb = ArrayList<Byte>()
        while (true) {

            sb.addAll(this.port.readBytes(1024))

            val parseResult = parser.parse(sb, sb.size)

            // Success means a complete reply was read; isSuccess then tells whether the device
            // accepted the job.
            if (parseResult.status === ParseState.Success) {
                if (parser.isSuccess) {
                    return parser.getPayloadLength()
                } else {
                    // Codes other than 1, 2 and 3 keep this generic exception; for example, code
                    // 0x02 ends as SpoolerBufferIsNotEnough.
                    var exception : StarIO10Exception = StarIO10Exception("Unknown error.")

                    if (parser.getStatusCode() == 0x01) {
                        exception = StarIO10ArgumentException("Bad response from device.")
                    }

                    if (parser.getStatusCode() == 0x02) {
                        exception = StarIO10UnprintableException("Spooler buffer is not enough.", StarIO10ErrorCode.SpoolerBufferIsNotEnough)
                    }

                    if (parser.getStatusCode() == 0x03) {
                        exception = StarIO10UnprintableException("Spooler is disabled.", StarIO10ErrorCode.SpoolerIsDisabled)
                    }

                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }
            } else if (parseResult.status === ParseState.Failure) {
                val exception = StarIO10BadResponseException("Bad response from device.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            } else if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException("Request timed out.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }

            // 10 ms pause before reading more bytes.
            Thread.sleep(10)
        }
    }

    /**
     * Only job ids 0 to 0xffff (65535) are queried; any other id fails with an argument exception
     * before the port is touched.
     */
    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        checkSpoolPrintSupported()

        if (jobId in 0..0xffff) {
            val stopwatch = Stopwatch()
            stopwatch.start()

            val parser = JobStatusParser(jobId)

            this.port.write(parser.bytes, timeout - stopwatch.elapsed().toInt())

            val sb = ArrayList<Byte>()
            while (true) {
                sb.addAll(this.port.readBytes(1024))

                val parseResult = parser.parse(sb, sb.size)

                if (parseResult.status === ParseState.Success) {
                    // isPresent false is reported as a disabled spooler; a reply that is present
                    // but not detailed is reported as a job id the spooler does not have.
                    return if (parser.isPresent) {
                        if (parser.isDetailed) {
                            parser.jobStatus
                        } else {
                            val exception = StarIO10ArgumentException("Specified JobID does not exist.", StarIO10ErrorCode.SpoolerJobIdNotExists)
                            Logger.of(this).log { Logger.describe(exception) }
                            throw exception
                        }
                    } else {
                        val exception: StarIO10Exception = StarIO10InvalidOperationException("Spooler is disabled.", StarIO10ErrorCode.SpoolerIsDisabled)
                        Logger.of(this).log { Logger.describe(exception) }
                        throw exception
                    }
                } else if (parseResult.status === ParseState.Failure) {
                    val exception: StarIO10Exception = StarIO10BadResponseException("Bad response from device.")
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                } else if (timeout < stopwatch.elapsed()) {
                    val exception = StarIO10CommunicationException("Request timed out.")
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }
                Thread.sleep(10)
            }
        } else {
            val exception: StarIO10Exception = StarIO10ArgumentException("Specified argument value is out of specification.")
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    /**
     * Requests up to size job statuses; only sizes 0 to 2000 are sent, and any other value fails
     * before any write.
     */
    override fun getSpoolJobStatuses(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        checkSpoolPrintSupported()

        if (size in 0..2000) {
            val stopwatch = Stopwatch()
            stopwatch.start()

            val parser = JobListParser(size)

            this.port.write(parser.bytes, timeout - stopwatch.elapsed().toInt())

            val sb = ArrayList<Byte>()
            while (true) {

                sb.addAll(this.port.readBytes(1024))

                val parseResult = parser.parse(sb, sb.size)

                if (parseResult.status === ParseState.Success) {
                    // A reply without a job list is treated as a disabled spooler, matching
                    // getSpoolJobStatus.
                    if (parser.hasJobList()) {
                        return parser.getJobs()
                    } else {
                        val exception = StarIO10InvalidOperationException("Spooler is disabled.", StarIO10ErrorCode.SpoolerIsDisabled)
                        Logger.of(this).log { Logger.describe(exception) }
                        throw exception
                    }
                } else if (parseResult.status === ParseState.Failure) {
                    val exception = StarIO10BadResponseException("Bad response from device.")
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                } else if (timeout < stopwatch.elapsed()) {
                    val exception = StarIO10CommunicationException("Request timed out.")
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }

                Thread.sleep(10)
            }
        } else {
            val exception: StarIO10Exception = StarIO10ArgumentException("Specified argument value is out of specification.")
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    /**
     * Sends starConfig through ConfigParser and maps the reply. When the reply is enabled, value 0
     * gives Applied and 1 gives Accepted; any other value raises UnknownException.
     */
    override fun applyConfiguration(starConfig: String, timeout: Int): StarConfigurationSetResult {
        checkStarConfigSupported()

        val stopwatch = Stopwatch()
        stopwatch.start()

        val parser = ConfigParser(starConfig)

        this.port.write(parser.bytes, timeout - stopwatch.elapsed().toInt())

        val sb = ArrayList<Byte>()
        while (true) {

            sb.addAll(this.port.readBytes(1024))

            val parseResult = parser.parse(sb, sb.size)

            if (parseResult.status === ParseState.Success) {
                if (parser.isEnabled) {
                    return when (parser.value) {
                        0 -> StarConfigurationSetResult.Applied
                        1 -> StarConfigurationSetResult.Accepted
                        else -> {
                            val exception = StarIO10UnknownException("Unknown error.")
                            Logger.of(this).log { Logger.describe(exception) }
                            throw exception
                        }
                    }
                } else {
                    // A disabled reply carries an error code: 5 to 8 are argument errors, 10 and
                    // 11 are authentication errors, and anything else, 9 for example, is unknown.
                    val exception: StarIO10Exception = when (parser.value) {
                        5 -> StarIO10ArgumentException("Star Configuration format error.", StarIO10ErrorCode.StarConfigurationFormatError)
                        6 -> StarIO10ArgumentException("JSON format error.", StarIO10ErrorCode.JsonFormatError)
                        7 -> StarIO10ArgumentException("Star Configuration parameter error.", StarIO10ErrorCode.StarConfigurationParameterError)
                        8 -> StarIO10ArgumentException("Star Configuration specified file error.", StarIO10ErrorCode.StarConfigurationSpecifiedFileError)
                        10 -> StarIO10AuthenticationException("Invalid password.", StarIO10ErrorCode.InvalidPassword)
                        11 -> StarIO10AuthenticationException("Need to change password.", StarIO10ErrorCode.NeedToChangePassword)
                        else -> StarIO10UnknownException("Unknown error.")
                    }

                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }
            } else if (parseResult.status === ParseState.Failure) {
                val exception = StarIO10BadResponseException("Bad response from device.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            } else if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException("Request timed out.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }

            Thread.sleep(10)
        }
    }

    /**
     * Reads the settings for area as text. The password is optional; a null one skips the length
     * check and goes to PasswordParser as it is.
     */
    override fun getConfiguration(area: SettingsMode, password: String?, timeout: Int): String {
        checkStarConfigSupported()

        // Passwords of 32 or more characters are rejected before any write; 31 characters is the
        // longest accepted.
        if (password != null && password.length > 31) {
            val exception: StarIO10Exception = StarIO10ArgumentException("Specified argument value is out of specification.")
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }

        val stopwatch = Stopwatch()
        stopwatch.start()

        val parser = PasswordParser(area, password)

        this.port.write(parser.bytes, timeout - stopwatch.elapsed().toInt())

        val sb = ArrayList<Byte>()
        while (true) {

            sb.addAll(this.port.readBytes(1024))

            val parseResult = parser.parse(sb, sb.size)

            // Unlike the spooler calls, there is no second flag to inspect; a complete reply
            // returns the parser's text directly.
            if (parseResult.status === ParseState.Success) {
                return parser.text
            } else if (parseResult.status === ParseState.Failure) {
                val exception = StarIO10BadResponseException("Bad response from device.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            } else if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException("Request timed out.")
                Logger.of(this).log { Logger.describe(exception) }
                throw exception
            }

            Thread.sleep(10)
        }
    }
}
