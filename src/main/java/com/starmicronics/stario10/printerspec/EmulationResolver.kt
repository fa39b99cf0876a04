/*
 * Builds the table that ties each StarPrinterModel to its PrinterModelSpec, then answers lookups
 * against it. buildSpecMap takes the registry's specs and lays the models defined here over them.
 * The by... functions hand that map to the matching PrinterSpecRegistry search. The
 * StarPrinterModel extension properties each read one field of a model's spec, with a fallback
 * when the model has none, and EmulationResolver only forwards to those properties. No map is
 * cached: every lookup and every property read calls buildSpecMap again, so each call works on a
 * newly built map.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation

// The registry's specs, extended by the models defined here
fun PrinterModelSpec.Companion.buildSpecMap(): Map<StarPrinterModel, PrinterModelSpec> {
    // Local aliases for the two emulations that several entries below share; the StarPRNT and
    // StarDot entries name theirs directly.
    val starLineEmulation = StarPrinterEmulation.StarLine
    val escPosEmulation = StarPrinterEmulation.EscPos
    // The registry's own specs form the base that the local models are merged onto.
    val specsByModel = PrinterSpecRegistry.getSpecsByModel()
    // Map plus returns a new map: registry keys keep their order, and models not already present
    // are appended. A model the registry already holds gets the entry defined here in its place.
    // For example, the device model "TSP654 (STR_T-001)" fits the TSP650II pattern "^TSP65[0-9]
    // \(STR_T-001\)$". The second value of every pattern pair here is null. TUP500's product-name
    // pattern is anchored at both ends, unlike the others, which end in ".*" or are left open.
    return specsByModel + linkedMapOf(
        /**
         * TSP650II
         */
        StarPrinterModel.TSP650II to PrinterModelSpec(
            emulation = starLineEmulation,
            starXpandCommandParserModelName = "TSP650II",
            firmwareNamePattern = "^TSP650II.*" to null,
            deviceModelPattern = "^TSP65[0-9] \\(STR_T-001\\)$" to null,
            productId = 1,
            productNamePattern = "^TSP65[0-9] \\(STR.*\\).*" to null,
            legacyUsb = true
        ),

        /**
         * TSP700II
         */
        StarPrinterModel.TSP700II to PrinterModelSpec(
            emulation = starLineEmulation,
            starXpandCommandParserModelName = "TSP700II",
            firmwareNamePattern = "^TSP700II.*" to null,
            deviceModelPattern = "^TSP7[0-9]{2}II \\(STR_T-001\\)$" to null,
            productId = 1,
            productNamePattern = "^TSP7[0-9]{2}II \\(STR.*\\).*" to null,
            legacyUsb = true
        ),

        /**
         * TSP800II
         */
        StarPrinterModel.TSP800II to PrinterModelSpec(
            emulation = starLineEmulation,
            starXpandCommandParserModelName = "TSP800II",
            firmwareNamePattern = "^TSP800II.*" to null,
            deviceModelPattern = "^TSP8[0-9]{2}II \\(STR_T-001\\)$" to null,
            productId = 1,
            productNamePattern = "^TSP8[0-9]{2}II \\(STR.*\\).*" to null,
            legacyUsb = true
        ),


        /**
         * SM-S230i
         */
        StarPrinterModel.SM_S230i to PrinterModelSpec(
            emulation = StarPrinterEmulation.StarPRNT,
            starXpandCommandParserModelName = "SM_S230i",
            firmwareNamePattern = "^SM-S23[0-9]I.*" to null,
            productId = 67,
            productNamePattern = "^Star SM-S23[0-9]i.*" to null
        ),


        /**
         * SP700
         */
        StarPrinterModel.SP700 to PrinterModelSpec(
            emulation = StarPrinterEmulation.StarDot,
            starXpandCommandParserModelName = "SP700",
            firmwareNamePattern = "^S7.*" to null,
            deviceModelPattern = "^SP7[0-9]{2} \\(STR-001\\)$" to null,
            productId = 1,
            productNamePattern = "^SP7[0-9]{2}.*" to null,
            legacyUsb = true
        ),

        /**
         * FVP10
         */
        StarPrinterModel.FVP10 to PrinterModelSpec(
            emulation = starLineEmulation,
            starXpandCommandParserModelName = "FVP10",
            firmwareNamePattern = "^FVP10.*" to null,
            deviceModelPattern = "^FVP10 \\(STR_T-001\\)$" to null,
            productId = 9,
            productNamePattern = "^Star FVP10" to null,
            legacyUsb = true,
            supportSpoolPrint = false
        ),

        /**
         * BSC10
         */
        StarPrinterModel.BSC10 to PrinterModelSpec(
            emulation = escPosEmulation,
            starXpandCommandParserModelName = "BSC10",
            firmwareNamePattern = "^BSC10.*" to null,
            deviceModelPattern = "^BSC[0-9]{2}.*\\(ESP-001\\)$" to null,
            productId = 11,
            productNamePattern = "^Star BSC[0-9]{2}.*" to null
        ),

        /**
         * TSP043
         */
        StarPrinterModel.TSP043 to PrinterModelSpec(
            emulation = escPosEmulation,
            starXpandCommandParserModelName = "TSP043",
            firmwareNamePattern = "^TSP043.*" to null,
            deviceModelPattern = "^TSP043 \\(ESP-001\\)$" to null,
            productId = 11,
            productNamePattern = "^Star TSP043.*" to null
        ),

        /**
         * TUP500
         */
        StarPrinterModel.TUP500 to PrinterModelSpec(
            emulation = starLineEmulation,
            starXpandCommandParserModelName = "TUP500",
            firmwareNamePattern = "^TUP500.*" to null,
            deviceModelPattern = "^TUP5[0-9]{2} \\(STR_T-001\\)$" to null,
            productId = 1,
            productNamePattern = "^TUP5[0-9]{2} \\(STR_T-001\\)$" to null,
            legacyUsb = true
        )
    )
}

/**
 * Rebuilds the merged map and lets the registry search it by Bluetooth device name.
 */
fun PrinterModelSpec.Companion.byBluetoothName(bluetoothDeviceName: String): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByBluetoothName(bluetoothDeviceName, specsByModel)
}

/**
 * Takes a nullable device model, as NicPrinterSpec passes from discovery; how null is handled is
 * left to the registry search.
 */
fun PrinterModelSpec.Companion.byDeviceModel(deviceModel: String?): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByDeviceModel(deviceModel, specsByModel)
}

/**
 * NicPrinterSpec calls this as a second pass for models whose spec sets detectModelByExModelName.
 */
fun PrinterModelSpec.Companion.byExModelName(exModelName: String?): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByExModelName(exModelName, specsByModel)
}

/**
 * Receives either a USB device's product name or a USB accessory's model string, matched against
 * each spec's productNamePattern.
 */
fun PrinterModelSpec.Companion.byProductName(productName: String?): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByProductName(productName, specsByModel)
}

/**
 * Matches against firmwareNamePattern; a firmware name starting "TSP800II" fits the TSP800II
 * entry's "^TSP800II.*".
 */
fun PrinterModelSpec.Companion.byFirmwareName(firmwareName: String): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByFirmwareName(firmwareName, specsByModel)
}

// PrinterModelSpec resolver functions

val StarPrinterModel.modelName: String?
    get() {
        // A model absent from the freshly built map yields null rather than an exception.
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.modelName
    }

val StarPrinterModel.emulation: StarPrinterEmulation
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        // Models with no spec report Unknown, so this getter never returns null.
        return specsByModel[this]?.emulation ?: StarPrinterEmulation.Unknown
    }

// These getters fall back to false when the model has no spec.
val StarPrinterModel.detectModelByExModelName: Boolean
    get() {
        // NicPrinterSpec reads this to decide whether the device-model result must be refined from
        // the name detail.
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.detectModelByExModelName ?: false
    }

val StarPrinterModel.legacyUsb: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        // The local entries set this true for TSP650II, TSP700II, TSP800II, SP700, FVP10 and
        // TUP500; EmulationResolver exposes it as isPollingModel.
        return specsByModel[this]?.legacyUsb ?: false
    }

val StarPrinterModel.supportAutoSwitchInterface: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        // Returns false for any model without a spec, like the other Boolean getters here.
        return specsByModel[this]?.supportAutoSwitchInterface ?: false
    }

val StarPrinterModel.supportInputDevice: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.supportInputDevice ?: false

    }

val StarPrinterModel.supportDisplay: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.supportDisplay ?: false
    }

val StarPrinterModel.supportPortOpen: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        // EmulationResolver reports this flag as isSupportedModel.
        return specsByModel[this]?.supportPortOpen ?: false
    }

val StarPrinterModel.isGetStatusViaTcp9100: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.isGetStatusViaTcp9100 ?: false
    }

val StarPrinterModel.supportSpoolPrint: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        // Of the local entries, only FVP10 sets this explicitly, to false; the rest keep the
        // PrinterModelSpec default.
        return specsByModel[this]?.supportSpoolPrint ?: false
    }

val StarPrinterModel.supportStarConfig: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.supportStarConfig ?: false
    }

/**
 * The per-model lookups above under the names the factories, monitors and parsers call.
 */
internal object EmulationResolver {
    /**
     * Null at least when the model has no spec in the merged map.
     */
    fun getModelName(model: StarPrinterModel): String? = model.modelName
    /**
     * Answers with the spec's supportPortOpen flag, so a model without a spec counts as
     * unsupported.
     */
    fun isSupportedModel(model: StarPrinterModel): Boolean = model.supportPortOpen
    /**
     * Answers with the legacyUsb flag, so a model without a spec is not treated as polling.
     */
    fun isPollingModel(model: StarPrinterModel): Boolean = model.legacyUsb
    fun isGetStatusViaTcp9100(model: StarPrinterModel): Boolean = model.isGetStatusViaTcp9100
    fun supportsAutoSwitchInterface(model: StarPrinterModel): Boolean = model.supportAutoSwitchInterface
    fun supportsInputDevice(model: StarPrinterModel): Boolean = model.supportInputDevice
    fun supportsDisplay(model: StarPrinterModel): Boolean = model.supportDisplay
    fun isSpoolPrintSupported(model: StarPrinterModel): Boolean = model.supportSpoolPrint
    /**
     * Each call here rebuilds the merged map through the property it forwards to.
     */
    fun isStarConfigSupported(model: StarPrinterModel): Boolean = model.supportStarConfig
}
