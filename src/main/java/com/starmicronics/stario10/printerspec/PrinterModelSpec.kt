/*
 * Holds per-model facts as plain values: the emulation, a model name given as
 * starXpandCommandParserModelName and exposed as modelName, name patterns as string pairs with an
 * optional second part, an optional USB product id, and capability flags. Every flag defaults to
 * false except supportPortOpen, which defaults to true. The constructor is internal, so specs are
 * built only inside this module.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterEmulation

class PrinterModelSpec
    internal constructor(
            val emulation: StarPrinterEmulation,
            starXpandCommandParserModelName: String,
            val firmwareNamePattern: Pair<String, String?>,
            val deviceModelPattern: Pair<String, String?>? = null,
            val exModelNamePattern: Pair<String, String?>? = null,
            val detectModelByExModelName: Boolean = false,
            val bluetoothDeviceNamePattern: Pair<String, String?>? = null,
            val productId: Int? = null,
            val productNamePattern: Pair<String, String?>? = null,
            val legacyUsb: Boolean = false,
            val isGetStatusViaTcp9100: Boolean = false,
            val supportAutoSwitchInterface: Boolean = false,
            val supportInputDevice: Boolean = false,
            val supportDisplay: Boolean = false,
            val supportPortOpen: Boolean = true,
            val supportSpoolPrint: Boolean = false,
            val supportStarConfig: Boolean = false
) {
    val modelName = starXpandCommandParserModelName

    companion object
    { }
}
