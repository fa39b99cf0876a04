/*
 * Translates single-byte codes into SpoolJobState and SpoolJobReceivedInterface values through two
 * when-expressions. They sit in a named companion object, so callers use them without an instance.
 * A code that is not listed maps to Unknown instead of throwing.
 */
package com.starmicronics.stario10.spooler

import com.starmicronics.stario10.SpoolJobReceivedInterface
import com.starmicronics.stario10.SpoolJobState

class SpoolJobConverters {
    // Maps the numeric codes reported by the printer's spooler to their enum values.
    companion object SpoolJobConverter {
        /**
         * toInt sign-extends the byte. A raw 0xFF therefore becomes -1 and falls through to
         * Unknown.
         */
        fun toSpoolJobState(value: Byte): SpoolJobState = when (value.toInt()) {
            1 -> SpoolJobState.Accepted
            5 -> SpoolJobState.WaitingPrinterReady
            3 -> SpoolJobState.Printing
            6 -> SpoolJobState.PrintSucceeded
            4 -> SpoolJobState.WaitingPaperTaken
            7 -> SpoolJobState.PrintFailedByPrinterError
            2 -> SpoolJobState.PrintFailedByTimeoutBeforePrinting
            8 -> SpoolJobState.PrintFailedByTimeout
            9 -> SpoolJobState.PrintFailedByPowerOff
            else -> SpoolJobState.Unknown
        }

        /**
         * Codes 5 through 9 are not listed, so a value of 7, for example, returns Unknown.
         */
        fun toSpoolJobReceivedInterface(value: Byte): SpoolJobReceivedInterface = when (value.toInt()) {
            3 -> SpoolJobReceivedInterface.Bluetooth
            1 -> SpoolJobReceivedInterface.UsbAOA
            2 -> SpoolJobReceivedInterface.UsbiAP
            0 -> SpoolJobReceivedInterface.UsbPrinterClass
            4 -> SpoolJobReceivedInterface.Lan
            10 -> SpoolJobReceivedInterface.CloudPRNT
            11 -> SpoolJobReceivedInterface.WebPRNT
            12 -> SpoolJobReceivedInterface.SMCS
            else -> SpoolJobReceivedInterface.Unknown
        }
    }
}
