package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation

// The registry's specs, extended by the models defined here
fun PrinterModelSpec.Companion.buildSpecMap(): Map<StarPrinterModel, PrinterModelSpec> {
    val starLineEmulation = StarPrinterEmulation.StarLine
    val escPosEmulation = StarPrinterEmulation.EscPos
    // Base specs from the registry; the entries below are layered on top of them.
    val specsByModel = PrinterSpecRegistry.specsByModel
    // Map plus keeps every registry entry and adds the models below. For a model present in both,
    // the entry defined here wins, because the right-hand map overrides duplicate keys. A new map
    // is built on every call. Example: "^TSP65[0-9] \\(STR_T-001\\)$" is anchored at both ends, so
    // it accepts "TSP654 (STR_T-001)" but not "TSP654 (STR_T-001) X".
    return specsByModel + linkedMapOf(
        /**
         * TSP650II
         */
        StarPrinterModel.TSP650II to PrinterModelSpec(
            emulation = starLineEmulation,
            modelName = "TSP650II",
            detectPrinterByBluetoothDeviceName = "^TSP650II.*" to null,
            detectPrinterByExModelName = "^TSP65[0-9] \\(STR_T-001\\)$" to null,
            rawWriter = 1,
            detectPrinterByUsbDeviceName = "^TSP65[0-9] \\(STR.*\\).*" to null,
            supportAutoSwitchInterface = true
        ),

        /**
         * TSP700II
         */
        StarPrinterModel.TSP700II to PrinterModelSpec(
            emulation = starLineEmulation,
            modelName = "TSP700II",
            detectPrinterByBluetoothDeviceName = "^TSP700II.*" to null,
            detectPrinterByExModelName = "^TSP7[0-9]{2}II \\(STR_T-001\\)$" to null,
            rawWriter = 1,
            detectPrinterByUsbDeviceName = "^TSP7[0-9]{2}II \\(STR.*\\).*" to null,
            supportAutoSwitchInterface = true
        ),

        /**
         * TSP800II
         */
        StarPrinterModel.TSP800II to PrinterModelSpec(
            emulation = starLineEmulation,
            modelName = "TSP800II",
            detectPrinterByBluetoothDeviceName = "^TSP800II.*" to null,
            detectPrinterByExModelName = "^TSP8[0-9]{2}II \\(STR_T-001\\)$" to null,
            rawWriter = 1,
            detectPrinterByUsbDeviceName = "^TSP8[0-9]{2}II \\(STR.*\\).*" to null,
            supportAutoSwitchInterface = true
        ),


        /**
         * SM-S230i
         */
        StarPrinterModel.SM_S230i to PrinterModelSpec(
            emulation = StarPrinterEmulation.StarPRNT,
            modelName = "SM_S230i",
            detectPrinterByBluetoothDeviceName = "^SM-S23[0-9]I.*" to null,
            rawWriter = 67,
            detectPrinterByUsbDeviceName = "^Star SM-S23[0-9]i.*" to null
        ),


        /**
         * SP700
         */
        StarPrinterModel.SP700 to PrinterModelSpec(
            emulation = StarPrinterEmulation.StarDot,
            modelName = "SP700",
            detectPrinterByBluetoothDeviceName = "^S7.*" to null,
            detectPrinterByExModelName = "^SP7[0-9]{2} \\(STR-001\\)$" to null,
            rawWriter = 1,
            detectPrinterByUsbDeviceName = "^SP7[0-9]{2}.*" to null,
            supportAutoSwitchInterface = true
        ),

        /**
         * FVP10
         */
        StarPrinterModel.FVP10 to PrinterModelSpec(
            emulation = starLineEmulation,
            modelName = "FVP10",
            detectPrinterByBluetoothDeviceName = "^FVP10.*" to null,
            detectPrinterByExModelName = "^FVP10 \\(STR_T-001\\)$" to null,
            rawWriter = 9,
            detectPrinterByUsbDeviceName = "^Star FVP10" to null,
            supportAutoSwitchInterface = true,
            supportSpoolPrint = false
        ),

        /**
         * BSC10
         */
        StarPrinterModel.BSC10 to PrinterModelSpec(
            emulation = escPosEmulation,
            modelName = "BSC10",
            detectPrinterByBluetoothDeviceName = "^BSC10.*" to null,
            detectPrinterByExModelName = "^BSC[0-9]{2}.*\\(ESP-001\\)$" to null,
            rawWriter = 11,
            detectPrinterByUsbDeviceName = "^Star BSC[0-9]{2}.*" to null
        ),

        /**
         * TSP043
         */
        StarPrinterModel.TSP043 to PrinterModelSpec(
            emulation = escPosEmulation,
            modelName = "TSP043",
            detectPrinterByBluetoothDeviceName = "^TSP043.*" to null,
            detectPrinterByExModelName = "^TSP043 \\(ESP-001\\)$" to null,
            rawWriter = 11,
            detectPrinterByUsbDeviceName = "^Star TSP043.*" to null
        ),

        /**
         * TUP500
         */
        StarPrinterModel.TUP500 to PrinterModelSpec(
            emulation = starLineEmulation,
            modelName = "TUP500",
            detectPrinterByBluetoothDeviceName = "^TUP500.*" to null,
            detectPrinterByExModelName = "^TUP5[0-9]{2} \\(STR_T-001\\)$" to null,
            rawWriter = 1,
            detectPrinterByUsbDeviceName = "^TUP5[0-9]{2} \\(STR_T-001\\)$" to null,
            supportAutoSwitchInterface = true
        )
    )
}

/**
 * Resolves a model from a Bluetooth device name, checking both the registry and the models defined
 * in this file. The combined map is rebuilt on each call.
 */
fun PrinterModelSpec.Companion.byBluetoothName(bluetoothDeviceName: String): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByBluetoothName(bluetoothDeviceName, specsByModel)
}

/**
 * Lookup by the device model a network printer reports. A null value is passed on to the registry
 * unchanged.
 */
fun PrinterModelSpec.Companion.byDeviceModel(deviceModel: String?): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByDeviceModel(deviceModel, specsByModel)
}

/**
 * Lookup by extended model name, such as "TSP654 (STR_T-001)". A null value is passed on
 * unchanged.
 */
fun PrinterModelSpec.Companion.byExModelName(exModelName: String?): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByExModelName(exModelName, specsByModel)
}

/**
 * Lookup by a USB product name or accessory model. A null value is passed on unchanged.
 */
fun PrinterModelSpec.Companion.byProductName(productName: String?): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByProductName(productName, specsByModel)
}

/**
 * Lookup by firmware name against the same combined map.
 */
fun PrinterModelSpec.Companion.byFirmwareName(firmwareName: String): ModelDetectionInformation {
    val specsByModel = buildSpecMap()
    return PrinterSpecRegistry.findByFirmwareName(firmwareName, specsByModel)
}

// PrinterModelSpec resolver functions

val StarPrinterModel.modelName: String?
    get() {
        // Null when the model has no spec in the combined map. Every getter in this file rebuilds
        // the whole map, so reading several properties in a loop repeats that work each time.
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.modelName
    }

val StarPrinterModel.emulation: StarPrinterEmulation
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        // A model without a spec reports Unknown rather than null, so callers always receive an
        // emulation.
        return specsByModel[this]?.emulation ?: StarPrinterEmulation.Unknown
    }

// These getters fall back to false when the model has no spec.
val StarPrinterModel.detectModelByExModelName: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.detectModelByExModelName ?: false
    }

val StarPrinterModel.legacyUsb: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.legacyUsb ?: false
    }

val StarPrinterModel.supportAutoSwitchInterface: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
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
        return specsByModel[this]?.supportSpoolPrint ?: false
    }

val StarPrinterModel.supportStarConfig: Boolean
    get() {
        val specsByModel = PrinterModelSpec.buildSpecMap()
        return specsByModel[this]?.supportStarConfig ?: false
    }
