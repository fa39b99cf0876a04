package com.starmicronics.stario10.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.command.SettingsMode
import com.starmicronics.stario10.spooler.SpoolJobAdditionalInfo

/**
 * Each method takes a timeout that the implementations pass on to the port.
 */
interface PrinterControl {

    /**
     * Sends commands immediately.
     *
     * @param data List of command byte data to be sent to the device.
     */
    fun sendData(data: List<Byte>, timeout: Int)

    /**
     * Sends commands to the printer as a spool.
     *
     * @param data List of command byte data to be sent to the device.
     * @return The job ID of the spooled data.
     */
    fun spool(
        data: List<Byte>,
        starSpoolJobSettings: StarSpoolJobSettings,
        additionalInfo: SpoolJobAdditionalInfo,
        timeout: Int
    ): Int

    /**
     * Confirms the state of the spool data assigned by the job ID on the printer side.
     *
     * @param jobId The ID generated when print data is sent as a spool.
     * @return Information on the job ID.
     */
    fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus

    /**
     * Checks the status of the given number of spool jobs held by the printer.
     *
     * @param size The number of status information of the spool data.
     * @return Status list of the spool data.
     */
    fun getSpoolJobStatuses(size: Int, timeout: Int): List<StarSpoolJobStatus>

    /**
     * Reflects the specified settings on the printer.
     *
     * @param starConfig Settings description string.
     * @return Result of the process.
     */
    fun applyConfiguration(starConfig: String, timeout: Int): StarConfigurationSetResult

    /**
     * Gets the settings of the current printer.
     *
     * @param area The setting file you want to get.
     * @param password Password. (Pass null for no password authentication.)
     * @return Settings description string.
     */
    fun getConfiguration(area: SettingsMode, password: String?, timeout: Int): String
}
