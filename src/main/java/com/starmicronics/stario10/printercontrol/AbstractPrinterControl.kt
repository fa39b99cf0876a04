/*
 * Provides shared sending and capability checks for printer controls that talk through a
 * PrinterPort. sendData spends one timeout budget across three steps in order: waiting for the
 * printer to be ready, writing to the port, and waiting for completion. Each step is given
 * whatever is left after the earlier steps. Spool and configuration calls first check the
 * capability flags given at construction and throw StarIO10UnsupportedModelException when the flag
 * is false. Subclasses supply the two waits.
 */
package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10UnprintableException
import com.starmicronics.stario10.StarIO10UnsupportedModelException
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.command.SettingsMode
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo
import com.starmicronics.stario10.util.Stopwatch

/**
 * A skeletal implementation of PrinterControl.
 */
internal abstract class AbstractPrinterControl(
    open val port: PrinterPort,
    open val isSpoolPrintSupported: Boolean,
    open val isStarConfigSupported: Boolean)
    : PrinterControl {

    abstract fun waitForPrinterReady(timeout: Int)

    abstract fun waitForCompletion(timeout: Int)

    override fun sendData(data: List<Byte>, timeout: Int) {
        // Started before the ready wait, so each later step gets the timeout minus the time
        // already spent. For a timeout of 10000 where the ready wait took 3000, the write gets
        // 7000.
        val stopwatch= Stopwatch().also {
            it.start()
        }

        // Wait for printer ready until timeout
        waitForPrinterReady(timeout - stopwatch.elapsed().toInt())

        try {
            // Send data to the printer port until timeout
            port.write(data, timeout - stopwatch.elapsed().toInt())
        }
        catch (e: StarIO10Exception) {
            // A port failure after the whole budget has elapsed is reported as a PrintingTimeout
            // unprintable error. A failure within the budget is logged and rethrown unchanged.
            if (stopwatch.elapsed().toInt() > timeout) {
                val exception = StarIO10UnprintableException("Print timed out.",
                    StarIO10ErrorCode.PrintingTimeout)

                Logger.of(this).log {
                    Logger.describe(exception)
                }
                throw exception
            }

            Logger.of(this).log {
                Logger.describe(e)
            }
            throw e
        }

        // Wait for completion until timeout
        waitForCompletion(timeout - stopwatch.elapsed().toInt())
    }

    override fun spool(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings,
                       additionalInfo: SpoolJobAdditionalInfo, timeout: Int): Int {
        // When the flag is true, the check returns and this base version throws
        // IllegalStateException, so a control that supports spool printing needs its own override
        // for the call to succeed.
        checkSpoolPrintSupported()
        throw IllegalStateException("There is something wrong with the process to determine if " +
                "SpoolPrint is supported.")
    }

    override fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus {
        checkSpoolPrintSupported()
        throw IllegalStateException("There is something wrong with the process to determine if " +
                "SpoolPrint is supported.")
    }

    override fun getSpoolJobStatuses(size: Int, timeout: Int): List<StarSpoolJobStatus> {
        checkSpoolPrintSupported()
        throw IllegalStateException("There is something wrong with the process to determine if " +
                "SpoolPrint is supported.")
    }

    override fun applyConfiguration(starConfig: String, timeout: Int): StarConfigurationSetResult {
        // Same pattern as spool: the check rejects unsupported models, and a supporting control
        // needs its own override.
        checkStarConfigSupported()
        throw IllegalStateException("There is something wrong with the process to determine if " +
                "StarConfig is supported.")
    }

    override fun getConfiguration(area: SettingsMode, password: String?, timeout: Int): String {
        checkStarConfigSupported()
        throw IllegalStateException("There is something wrong with the process to determine if " +
                "StarConfig is supported.")
    }

    /**
     * Logs and throws when the spool flag is false; otherwise returns normally.
     */
    fun checkSpoolPrintSupported() {
        if (!isSpoolPrintSupported) {
            val exception = StarIO10UnsupportedModelException("Not supported model.")

            Logger.of(this).log {
                Logger.describe(exception)
            }

            throw exception
        }
    }

    fun checkStarConfigSupported() {
        if (!isStarConfigSupported) {
            val exception = StarIO10UnsupportedModelException("Not supported model.")

            Logger.of(this).log {
                Logger.describe(exception)
            }

            throw exception
        }
    }
}
