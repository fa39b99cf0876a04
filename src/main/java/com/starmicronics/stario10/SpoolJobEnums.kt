/*
 * Enumerations for configuration-set results, spool job states, the interface a spooled job came
 * in on, and how a drawer was opened. Both spool job enums start with Unknown.
 */
package com.starmicronics.stario10

enum class StarConfigurationSetResult {
    Applied,
    Accepted
}

enum class SpoolJobState {
    Unknown,
    Accepted,
    PrintFailedByTimeoutBeforePrinting,
    Printing,
    WaitingPaperTaken,
    WaitingPrinterReady,
    PrintSucceeded,
    PrintFailedByPrinterError,
    PrintFailedByTimeout,
    PrintFailedByPowerOff
}

enum class SpoolJobReceivedInterface {
    Unknown,
    UsbPrinterClass,
    UsbAOA,
    UsbiAP,
    Bluetooth,
    Lan,
    CloudPRNT,
    WebPRNT,
    SMCS
}

enum class DrawerOpenedMethod {
    ByCommand,
    ByHand
}
