/*
 * Holds a fixed, ordered table of printer models, each with its emulation, identifier name
 * patterns and feature flags, and matches identifier strings against that table to detect a model.
 * Five finders each take one kind of identifier (Bluetooth device name, device model, extended
 * model name, firmware name or product name) plus a spec map. Each finder scans the map in its
 * iteration order and returns a ModelDetectionInformation. Every pattern is a Pair whose first
 * element is the exact pattern and whose second, when not null, is a looser fallback. A fallback
 * is tried only after no exact pattern in the whole map matched.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation

/**
 * The constructor is private and every member lives in the companion object, so the registry is
 * used only through the class name.
 */
class PrinterSpecRegistry private constructor() {
    companion object {
        /**
         * A LinkedHashMap keeps insertion order, and the finders return the first hit in that
         * order, so entry order decides overlaps. For example, "TSP143IV SK" matches the exact
         * firmware patterns of both TSP100IV_SK and TSP100IV. TSP100IV_SK comes first in the map,
         * so it wins. Placing TSP100IV first would hide the SK model. This holds only when a
         * caller passes this map, or one with the same order, as specMap.
         */
        private val specsByModel = linkedMapOf(
            StarPrinterModel.TSP100IV_SK to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "TSP100IV_SK",
                firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IV.*\\(STR-001\\)$", "^TSP1[0-9]{2}.*\\(STR-001\\)$"),
                exModelNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                detectModelByExModelName = true,
                bluetoothDeviceNamePattern = Pair("^TSP1[0-9]{2}IV.*SK.*", "^TSP1[0-9]{2}.*SK.*"),
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IV.*SK.*", "^Star TSP1[0-9]{2}.*SK.*"),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
            ),
            StarPrinterModel.TSP100IV to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "TSP100IV",
                firmwareNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IV.*\\(STR-001\\)$", "^TSP1[0-9]{2}.*\\(STR-001\\)$"),
                exModelNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}.*"),
                detectModelByExModelName = true,
                bluetoothDeviceNamePattern = Pair("^TSP1[0-9]{2}IV.*", "^TSP1[0-9]{2}[^-]+.*"),
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IV.*", "^Star TSP1[0-9]{2}.*"),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
            ),
            StarPrinterModel.TSP100IIIW  to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarGraphic,
                starXpandCommandParserModelName = "TSP100IIIW",
                firmwareNamePattern = Pair("^TSP100IIIW.*", null),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IIIW \\(STR_T-001\\)$", null),
            ),
            StarPrinterModel.TSP100IIILAN to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarGraphic,
                starXpandCommandParserModelName = "TSP100IIILAN",
                firmwareNamePattern = Pair("^TSP100IIILAN.*", null),
                deviceModelPattern = Pair("^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)$", null),
            ),
            StarPrinterModel.TSP100IIIBI to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarGraphic,
                starXpandCommandParserModelName = "TSP100IIIBI",
                firmwareNamePattern = Pair("^TSP100IIIB.*", null),
                bluetoothDeviceNamePattern = Pair("^TSP100-.*", null),
            ),
            StarPrinterModel.TSP100IIIU to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarGraphic,
                starXpandCommandParserModelName = "TSP100IIIU",
                firmwareNamePattern = Pair("^TSP100IIIU.*", null),
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IIIU", null),
                supportDisplay = true,
            ),
            StarPrinterModel.TSP100IIU_Plus to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarGraphic,
                starXpandCommandParserModelName = "TSP100IIU+",
                firmwareNamePattern = Pair("^TSP100IIU\\+.*", null),
                productId = 3,
                productNamePattern = Pair("^Star TSP1[0-9]{2}IIU\\+", null),
            ),
            StarPrinterModel.mPOP to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "mPOP",
                firmwareNamePattern = Pair("^POP[0-9]{2}.*", null),
                bluetoothDeviceNamePattern = Pair(".*mPOP.*-.*", null),
                productId = 23,
                productNamePattern = Pair("^mPOP.*", null),
                supportInputDevice = true,
                supportDisplay = true,
            ),
            StarPrinterModel.mC_Print2 to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "mC_Print2",
                firmwareNamePattern = Pair("^mC-Print2.*", null),
                deviceModelPattern = Pair("^MCP2[0-9].*\\(STR-001\\)$", null),
                bluetoothDeviceNamePattern = Pair("^mC-Print2.*-.*", null),
                productId = 73,
                productNamePattern = Pair("^mC-Print2.*", null),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
            ),
            StarPrinterModel.mC_Print3 to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "mC_Print3",
                firmwareNamePattern = Pair("^mC-Print3.*", null),
                deviceModelPattern = Pair("^MCP3[0-9].*\\(STR-001\\)$", null),
                bluetoothDeviceNamePattern = Pair("^mC-Print3.*-.*", null),
                productId = 71,
                productNamePattern = Pair("^mC-Print3.*", null),
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
            ),
            StarPrinterModel.mC_Label3 to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "mC_Label3",
                firmwareNamePattern = Pair("^mC-Label3.*", null),
                deviceModelPattern = Pair("^MCL3[0-9].*\\(STR-001\\)$", null),
                bluetoothDeviceNamePattern = Pair("^mC-Label3.*-.*", null),
                productId = 25,
                productNamePattern = Pair("^mC-Label3.*", null),
                isGetStatusViaTcp9100 = true,
                supportAutoSwitchInterface = true,
                supportInputDevice = true,
                supportDisplay = true,
                supportSpoolPrint = true,
                supportStarConfig = true,
            ),
            StarPrinterModel.SM_S210i to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SM_S210i",
                firmwareNamePattern = Pair("^SM-S21[0-9]I.*", null),
            ),
            StarPrinterModel.SM_T300 to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SM_T300",
                firmwareNamePattern = Pair("^SM-T30[0-9]Ver.*", null),
            ),
            StarPrinterModel.SM_T300i to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SM_T300i",
                firmwareNamePattern = Pair("^SM-T30[0-9]I.*", null),
            ),
            StarPrinterModel.SM_T400i to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SM_T400i",
                firmwareNamePattern = Pair("^SM-T40[0-9]I.*", null),
            ),
            StarPrinterModel.SM_L200 to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SM_L200",
                firmwareNamePattern = Pair("^SM-L20[0-9].*", null),
                bluetoothDeviceNamePattern = Pair("^STAR L20[0-9]-.*", null),
            ),
            StarPrinterModel.SM_L300 to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SM_L300",
                firmwareNamePattern = Pair("^SM-L30[0-9].*", null),
                bluetoothDeviceNamePattern = Pair("^STAR L30[0-9]-.*", null),
            ),
            StarPrinterModel.SK1_2xx to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SK1_2XX",
                firmwareNamePattern = Pair("^SK1-2[0-9]{2}.*", null),
                productId = 75,
                productNamePattern=Pair("^SK1-2[0-9]{2}.*", null),
            ),
            StarPrinterModel.SK1_3xx to PrinterModelSpec(
                emulation = StarPrinterEmulation.StarPRNT,
                starXpandCommandParserModelName = "SK1_3XX",
                firmwareNamePattern = Pair("^SK1-3[0-9]{2}.*", null),
                productId = 77,
                productNamePattern=Pair("^SK1-3[0-9]{2}.*", null),
            )
        )

        /**
         * Compared by exact, case-sensitive equality in findByDeviceModel. A listed value yields
         * Unknown without any pattern being tried.
         */
        private val excludedModels: List<String> = listOf(
            "TSP143 (STR_T-001)",
            "TSP113 (STR_T-001)",
        )

        /**
         * Compared by exact, case-sensitive equality in findByProductName before any pattern is
         * tried.
         */
        private val excludedProductNames: List<String> = listOf(
            "Star TSP143",
            "Star TSP113",
            "Star TSP143GT",
            "Star TSP113GT",
            "Star TSP143ECO",
        )

        /**
         * Each getter returns the registry's own object rather than a copy. specsByModel is typed
         * as LinkedHashMap.
         */
        fun getSpecsByModel() = specsByModel
        fun getExcludedModels() = excludedModels
        fun getExcludedProductNames() = excludedProductNames

        // Each matcher tries the exact patterns first, then the fallback (second) patterns.
        fun findByBluetoothName(bluetoothDeviceName: String, specMap: Map<StarPrinterModel, PrinterModelSpec>): ModelDetectionInformation {
            // Unlike the other finders, this starts from a result built with a second constructor
            // argument of true. Every copy below keeps that value. The name must be non-null, and
            // no exclusion list applies.
            var detected = ModelDetectionInformation(StarPrinterModel.Unknown, true)
            for ((model, modelSpec) in specMap) {
                // Regex.matches requires the whole string to match, not just a prefix. Example:
                // for "TSP100-1234", both TSP100IV exact patterns fail because no "IV" follows the
                // digits. The TSP100IIIBI exact pattern "^TSP100-.*" then matches, so TSP100IIIBI
                // is returned without the fallback flag.
                if (modelSpec.bluetoothDeviceNamePattern != null && Regex(modelSpec.bluetoothDeviceNamePattern.first).matches(bluetoothDeviceName)) {
                    detected = detected.copy(model = model)
                    return detected
                }
            }
            // Reached only when no exact pattern matched anywhere in specMap. Example: "TSP143ABC"
            // fails every exact pattern. In this pass the TSP100IV_SK fallback needs "SK" and
            // fails. The TSP100IV fallback "^TSP1[0-9]{2}[^-]+.*" matches, giving TSP100IV with
            // fallback = true.
            for ((model, modelSpec) in specMap) {
                if (modelSpec.bluetoothDeviceNamePattern?.second != null && Regex(modelSpec.bluetoothDeviceNamePattern.second!!).matches(bluetoothDeviceName)) {
                    detected = detected.copy(model = model, fallback = true)
                    return detected
                }
            }
            return detected
        }

        /**
         * A null deviceModel returns Unknown immediately, with the default values of
         * ModelDetectionInformation.
         */
        fun findByDeviceModel(deviceModel: String?, specMap: Map<StarPrinterModel, PrinterModelSpec>): ModelDetectionInformation {
            var detected = ModelDetectionInformation(StarPrinterModel.Unknown)
            if (deviceModel == null) {
                return detected
            }
            if (excludedModels.contains(deviceModel)) {
                return detected
            }

            // Entries whose deviceModelPattern is null are skipped. Example: "MCP31 (STR-001)"
            // fails every earlier exact pattern and matches mC_Print3's
            // "^MCP3[0-9].*\(STR-001\)$", so mC_Print3 is returned.
            for ((model, modelSpec) in specMap) {
                if (modelSpec.deviceModelPattern != null && Regex(modelSpec.deviceModelPattern.first).matches(deviceModel)) {
                    detected = detected.copy(model = model)
                    return detected
                }
            }
            for ((model, modelSpec) in specMap) {
                if (modelSpec.deviceModelPattern?.second != null && Regex(modelSpec.deviceModelPattern.second!!).matches(deviceModel)) {
                    detected = detected.copy(model = model, fallback = true)
                    return detected
                }
            }
            return detected
        }

        /**
         * A null name returns Unknown. No exclusion list applies here. In the registry's own map
         * only TSP100IV_SK and TSP100IV define exModelNamePattern, so with that map no other model
         * can be detected here.
         */
        fun findByExModelName(exModelName: String?, specMap: Map<StarPrinterModel, PrinterModelSpec>): ModelDetectionInformation {
            var detected = ModelDetectionInformation(StarPrinterModel.Unknown)
            if (exModelName == null) {
                return detected
            }

            for ((model, modelSpec) in specMap) {
                if (modelSpec.exModelNamePattern != null && Regex(modelSpec.exModelNamePattern.first).matches(exModelName)) {
                    detected = detected.copy(model = model)
                    return detected
                }
            }
            for ((model, modelSpec) in specMap) {
                if (modelSpec.exModelNamePattern?.second != null && Regex(modelSpec.exModelNamePattern.second!!).matches(exModelName)) {
                    detected = detected.copy(model = model, fallback = true)
                    return detected
                }
            }
            return detected
        }

        /**
         * firmwareName is non-null. firmwareNamePattern and its first element are non-null in
         * PrinterModelSpec's usage here, so the exact pass tests every entry without a null check.
         */
        fun findByFirmwareName(firmwareName: String, specMap: Map<StarPrinterModel, PrinterModelSpec>): ModelDetectionInformation {
            var detected = ModelDetectionInformation(StarPrinterModel.Unknown)
            for ((model, modelSpec) in specMap) {
                if (Regex(modelSpec.firmwareNamePattern.first).matches(firmwareName)) {
                    detected = detected.copy(model = model)
                    return detected
                }
            }
            // Example: "TSP143XY" matches no exact firmware pattern, since each of those needs
            // "IV", "IIIW", "IIILAN" or a similar suffix. The TSP100IV_SK fallback needs "SK" and
            // fails. The TSP100IV fallback "^TSP1[0-9]{2}.*" matches, giving TSP100IV with
            // fallback = true.
            for ((model, modelSpec) in specMap) {
                if (modelSpec.firmwareNamePattern.second != null && Regex(modelSpec.firmwareNamePattern.second!!).matches(firmwareName)) {
                    detected = detected.copy(model = model, fallback = true)
                    return detected
                }
            }
            return detected
        }

        /**
         * A null productName returns Unknown before any other check.
         */
        fun findByProductName(productName: String?, specMap: Map<StarPrinterModel, PrinterModelSpec>): ModelDetectionInformation {
            var detected = ModelDetectionInformation(StarPrinterModel.Unknown)
            if (productName == null) {
                return detected
            }
            // Example: "Star TSP143" would otherwise fall through to the TSP100IV fallback "^Star
            // TSP1[0-9]{2}.*" and be reported as TSP100IV. Listing the name here makes the result
            // Unknown.
            if (excludedProductNames.contains(productName)) {
                return detected
            }
            for ((model, modelSpec) in specMap) {
                // Because matches needs the whole string, a pattern without a trailing ".*"
                // accepts only names that end exactly there. Example: "Star TSP143IIIU" matches
                // TSP100IIIU's "^Star TSP1[0-9]{2}IIIU". "Star TSP143IIIU GY" does not, and it
                // reaches the fallback pass instead.
                if (modelSpec.productNamePattern != null && Regex(modelSpec.productNamePattern.first).matches(productName)) {
                    detected = detected.copy(model = model)
                    return detected
                }
            }
            // Of the entries in the registry's map, only TSP100IV_SK and TSP100IV define a second
            // product-name pattern. So with that map a fallback result here can only be one of
            // those two models.
            for ((model, modelSpec) in specMap) {
                if (modelSpec.productNamePattern?.second != null && Regex(modelSpec.productNamePattern.second!!).matches(productName)) {
                    detected = detected.copy(model = model, fallback = true)
                    return detected
                }
            }
            return detected
        }
    }
}
