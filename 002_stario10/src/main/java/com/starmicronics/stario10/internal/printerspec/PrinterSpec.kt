/*
 * Immutable description of one printer model: its emulation, parser model name, string-pair
 * patterns and a USB product ID for identifying it, and capability flags that default to
 * unsupported, except port open.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation

/**
 * Only emulation, starXpandCommandParserModelName and firmwareNamePattern must be passed; every
 * other pattern, productId and firmwareUpdateCapability default to null when omitted.
 */
internal class PrinterSpec(
    val emulation: StarPrinterEmulation,
    val starXpandCommandParserModelName: String,
    val firmwareNamePattern: Pair<String, String>,
    val deviceModelPattern: Pair<String, String>? = null,
    val exModelNamePattern: Pair<String, String>? = null,
    val detectModelByExModelName: Boolean = false,
    val bluetoothDeviceNamePattern: Pair<String, String>? = null,
    val peripheralNamePattern: Pair<String, String>? = null,
    val productId: Int? = null,
    val productNamePattern: Pair<String, String>? = null,
    val legacyUsb: Boolean = false,
    val isGetStatusViaTcp9100: Boolean = false,
    val supportAutoSwitchInterface: Boolean = false,
    val supportInputDevice: Boolean = false,
    val supportDisplay: Boolean = false,
    val supportPortOpen: Boolean = true,
    val supportSpoolPrint: Boolean = false,
    val supportStarConfig: Boolean = false,
    val firmwareUpdateCapability: FirmwareUpdateCapability? = null
) {
    /**
     * The empty companion object lets extension members be called as PrinterSpec.name without an
     * instance.
     */
    internal companion object
}
