/*
 * Holds a fixed table from each printer model to its spec, where each name-matching field is a
 * pair of regexes (primary, fallback) for one kind of name a printer can report: firmware,
 * peripheral, Bluetooth, device model, extended model or product. Six finder functions take one
 * such name and a spec map. Each walks the map in iteration order and tests the name against the
 * matching pattern pair of every entry. A primary match returns that model at once. Otherwise the
 * first entry whose fallback pattern matched is returned with fallback = true, and with no match
 * at all the result carries StarPrinterModel.Unknown. Because of that walk, the order of entries
 * in the table decides which model wins when several patterns fit.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.printerinformation.ModelDetectionInformation

/**
 * The private constructor means no instance is ever made; the table and finders are reached only
 * through the companion object.
 */
internal class StarPrinterSpecs private constructor() {
    companion object {
        /**
         * A LinkedHashMap iterates in insertion order, and the finders depend on it. TSP100IV_SK
         * must stay ahead of TSP100IV: a device model such as "TSP143IV SK" also fully matches
         * TSP100IV's primary "^TSP1[0-9]{2}IV.*", so it would come back as TSP100IV if that entry
         * came first. A null second element means the entry has no fallback for that lookup. A
         * missing pattern pair leaves the field at its default, and the finders treat a null pair
         * as "skip this entry".
         */
        val specs: LinkedHashMap<StarPrinterModel, PrinterSpec> = linkedMapOf(
                StarPrinterModel.TSP100IV_SK to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "TSP100IV_SK",
                        firmwareNamePattern = "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                        peripheralNamePattern = "^TSP1[0-9]{2}IV.*\\(STR-001\\)$" to "^TSP1[0-9]{2}.*\\(STR-001\\)$",
                        deviceModelPattern = "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                        searchQuickDiscovery = true,
                        bluetoothDeviceNamePattern = "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                        exModelNamePattern = "^TSP1[0-9]{2}IV.*SK.*" to "^TSP1[0-9]{2}.*SK.*",
                        portSettingsParameter = 3,
                        productNamePattern = "^Star TSP1[0-9]{2}IV.*SK.*" to "^Star TSP1[0-9]{2}.*SK.*",
                        supportBarcode = true,
                        supportBuzzer = true,
                        supportPresenter = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, false),
                    ),
                StarPrinterModel.TSP100IV to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "TSP100IV",
                        firmwareNamePattern = "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*",
                        peripheralNamePattern = "^TSP1[0-9]{2}IV.*\\(STR-001\\)$" to "^TSP1[0-9]{2}.*\\(STR-001\\)$",
                        deviceModelPattern = "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*",
                        searchQuickDiscovery = true,
                        bluetoothDeviceNamePattern = "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}[^-]+.*",
                        exModelNamePattern = "^TSP1[0-9]{2}IV.*" to "^TSP1[0-9]{2}.*",
                        portSettingsParameter = 3,
                        productNamePattern = "^Star TSP1[0-9]{2}IV.*" to "^Star TSP1[0-9]{2}.*",
                        supportBarcode = true,
                        supportBuzzer = true,
                        supportPresenter = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, false),
                    ),
                StarPrinterModel.TSP100IIIW to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarGraphic,
                        updaterFileName = "TSP100IIIW",
                        firmwareNamePattern = "^TSP100IIIW.*" to null,
                        peripheralNamePattern = "^TSP1[0-9]{2}IIIW \\(STR_T-001\\)$" to null,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100IIILAN to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarGraphic,
                        updaterFileName = "TSP100IIILAN",
                        firmwareNamePattern = "^TSP100IIILAN.*" to null,
                        peripheralNamePattern = "^TSP1[0-9]{2}IIILAN \\(STR_T-001\\)$" to null,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100LAN to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarGraphic,
                        updaterFileName = "TSP100LAN",
                        firmwareNamePattern = "" to null,
                        peripheralNamePattern = "^TSP1[0-9]{2} \\(STR_T-001\\)$" to null,
                    ),
                StarPrinterModel.TSP100IIIBI to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarGraphic,
                        updaterFileName = "TSP100IIIBI",
                        firmwareNamePattern = "^TSP100IIIB.*" to null,
                        bluetoothDeviceNamePattern = "^TSP100-.*" to null,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100IIIU to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarGraphic,
                        updaterFileName = "TSP100IIIU",
                        firmwareNamePattern = "^TSP100IIIU.*" to null,
                        portSettingsParameter = 3,
                        productNamePattern = "^Star TSP1[0-9]{2}IIIU" to null,
                        supportPresenter = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100IIU_Plus to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarGraphic,
                        updaterFileName = "TSP100IIU+",
                        firmwareNamePattern = "^TSP100IIU\\+.*" to null,
                        portSettingsParameter = 3,
                        productNamePattern = "^Star TSP1[0-9]{2}IIU\\+" to null,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, false, false),
                    ),
                StarPrinterModel.TSP100ECO to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarGraphic,
                        updaterFileName = "TSP100ECO",
                        firmwareNamePattern = "" to null,
                        portSettingsParameter = 3,
                        productNamePattern = "^Star TSP1[0-9]{2}ECO" to null,
                        supportPrintCharacterSet = true,
                    ),
                StarPrinterModel.mPOP to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "mPOP",
                        firmwareNamePattern = "^POP[0-9]{2}.*" to null,
                        bluetoothDeviceNamePattern = ".*mPOP.*-.*" to null,
                        portSettingsParameter = 23,
                        productNamePattern = "^mPOP.*" to null,
                        supportBuzzer = true,
                        supportPresenter = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Print2 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "mC_Print2",
                        firmwareNamePattern = "^mC-Print2.*" to null,
                        peripheralNamePattern = "^MCP2[0-9].*\\(STR-001\\)$" to null,
                        bluetoothDeviceNamePattern = "^mC-Print2.*-.*" to null,
                        portSettingsParameter = 73,
                        productNamePattern = "^mC-Print2.*" to null,
                        supportBarcode = true,
                        supportBuzzer = true,
                        supportPresenter = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Print3 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "mC_Print3",
                        firmwareNamePattern = "^mC-Print3.*" to null,
                        peripheralNamePattern = "^MCP3[0-9].*\\(STR-001\\)$" to null,
                        bluetoothDeviceNamePattern = "^mC-Print3.*-.*" to null,
                        portSettingsParameter = 71,
                        productNamePattern = "^mC-Print3.*" to null,
                        supportBarcode = true,
                        supportBuzzer = true,
                        supportPresenter = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Label2 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "mC_Label2",
                        firmwareNamePattern = "^mC-Label2.*" to null,
                        peripheralNamePattern = "^MCL2[0-9].*\\(STR-001\\)$" to null,
                        bluetoothDeviceNamePattern = "^mC-Label2.*-.*" to null,
                        exModelNamePattern = "^mC-Label2.*" to null,
                        portSettingsParameter = 29,
                        productNamePattern = "^mC-Label2.*" to null,
                        supportBarcode = true,
                        supportBuzzer = true,
                        supportPresenter = true,
                        usbClass = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, false),
                    ),
                StarPrinterModel.mC_Label3 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "mC_Label3",
                        firmwareNamePattern = "^mC-Label3.*" to null,
                        peripheralNamePattern = "^MCL3[0-9].*\\(STR-001\\)$" to null,
                        bluetoothDeviceNamePattern = "^mC-Label3.*-.*" to null,
                        portSettingsParameter = 25,
                        productNamePattern = "^mC-Label3.*" to null,
                        supportPdf = true,
                        supportBarcode = true,
                        supportBuzzer = true,
                        supportPresenter = true,
                        hardwareError = true,
                        usbClass = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, true),
                    ),
                StarPrinterModel.BSC10II to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "BSC10II",
                        firmwareNamePattern = "^BSC[0-9]{2}IIVer.*" to "^BSC[0-9]{2}.*",
                        peripheralNamePattern = "^BSC[0-9]{2}II \\(STR-001\\)$" to "^BSC[0-9]{2}.*\\(STR-001\\)$",
                        portSettingsParameter = 27,
                        productNamePattern = "^BSC[0-9]{2}II$" to "^BSC[0-9]{2}.*",
                        supportBarcode = true,
                        firmwareUpdateCapabilities = FirmwareUpdateCapability(true, true, false),
                    ),
                StarPrinterModel.TSP650II to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarLine,
                        updaterFileName = "TSP650II",
                        firmwareNamePattern = "^TSP650II.*" to null,
                        peripheralNamePattern = "^TSP65[0-9] \\(STR_T-001\\)$" to null,
                        portSettingsParameter = 1,
                        productNamePattern = "^TSP65[0-9] \\(STR.*\\).*" to null,
                        supportPrintCharacterSet = true,
                    ),
                StarPrinterModel.TSP700II to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarLine,
                        updaterFileName = "TSP700II",
                        firmwareNamePattern = "^TSP700II.*" to null,
                        peripheralNamePattern = "^TSP7[0-9]{2}II \\(STR_T-001\\)$" to null,
                        portSettingsParameter = 1,
                        productNamePattern = "^TSP7[0-9]{2}II \\(STR.*\\).*" to null,
                        supportPrintCharacterSet = true,
                    ),
                StarPrinterModel.TSP800II to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarLine,
                        updaterFileName = "TSP800II",
                        firmwareNamePattern = "^TSP800II.*" to null,
                        peripheralNamePattern = "^TSP8[0-9]{2}II \\(STR_T-001\\)$" to null,
                        portSettingsParameter = 1,
                        productNamePattern = "^TSP8[0-9]{2}II \\(STR.*\\).*" to null,
                        supportPrintCharacterSet = true,
                    ),
                StarPrinterModel.SP700 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarDot,
                        updaterFileName = "SP700",
                        firmwareNamePattern = "^S7.*" to null,
                        peripheralNamePattern = "^SP7[0-9]{2} \\(STR-001\\)$" to null,
                        portSettingsParameter = 1,
                        productNamePattern = "^SP7[0-9]{2}.*" to null,
                        supportPrintCharacterSet = true,
                    ),
                StarPrinterModel.SM_S210i to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SM_S210i",
                        firmwareNamePattern = "^SM-S21[0-9]I.*" to null,
                    ),
                StarPrinterModel.SM_T300 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SM_T300",
                        firmwareNamePattern = "^SM-T30[0-9]Ver.*" to null,
                    ),
                StarPrinterModel.SM_T300i to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SM_T300i",
                        firmwareNamePattern = "^SM-T30[0-9]I.*" to null,
                    ),
                StarPrinterModel.SM_T400i to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SM_T400i",
                        firmwareNamePattern = "^SM-T40[0-9]I.*" to null,
                    ),
                StarPrinterModel.SM_L200 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SM_L200",
                        firmwareNamePattern = "^SM-L20[0-9].*" to null,
                        bluetoothDeviceNamePattern = "^STAR L20[0-9]-.*" to null,
                    ),
                StarPrinterModel.SM_L300 to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SM_L300",
                        firmwareNamePattern = "^SM-L30[0-9].*" to null,
                        bluetoothDeviceNamePattern = "^STAR L30[0-9]-.*" to null,
                    ),
                StarPrinterModel.SK1_2xx to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SK1_2XX",
                        firmwareNamePattern = "^SK1-2[0-9]{2}.*" to null,
                        portSettingsParameter = 75,
                        productNamePattern = "^SK1-2[0-9]{2}.*" to null,
                    ),
                StarPrinterModel.SK1_3xx to
                    PrinterSpec(
                        emulation = StarPrinterEmulation.StarPRNT,
                        updaterFileName = "SK1_3XX",
                        firmwareNamePattern = "^SK1-3[0-9]{2}.*" to null,
                        portSettingsParameter = 77,
                        productNamePattern = "^SK1-3[0-9]{2}.*" to null,
                    ),
            )

        // A primary pattern match wins; otherwise the first fallback match is reported.
        fun findByBluetoothName(bluetoothDeviceName: String, specs: Map<StarPrinterModel, PrinterSpec>): ModelDetectionInformation = run {
            // The Unknown result here gets an extra true argument that the other finders do not
            // pass. copy(model = ...) on a primary match keeps that argument as it is.
            var info = ModelDetectionInformation(StarPrinterModel.Unknown, true)
            // Records the first entry whose fallback pattern matched. It stays null until then and
            // is never overwritten, so later fallback matches are ignored.
            var modelFallback: StarPrinterModel? = null

            // The walk follows the order of the passed map; for the table above that is
            // declaration order.
            specs.forEach { spec ->
                if (spec.value.bluetoothDeviceNamePattern?.first?.toRegex()?.matches(bluetoothDeviceName) == true) {
                    // run and forEach are both inline, so this return leaves findByBluetoothName
                    // itself. It skips the fallback step below, and entries after this one are
                    // never tested.
                    return info.copy(model = spec.key)
                }

                // For example, "TSP100-1234" fails both TSP100IV_SK patterns. It also fails
                // TSP100IV's fallback "^TSP1[0-9]{2}[^-]+.*", which needs a non-hyphen right after
                // the two digits. It then fully matches TSP100IIIBI's primary "^TSP100-.*", and
                // TSP100IIIBI is returned.
                val modelName = spec.value.bluetoothDeviceNamePattern?.second

                // Testing modelFallback first keeps the earliest fallback. The loop still goes on
                // so that a later entry's primary pattern can override it.
                if (modelFallback == null && modelName != null && modelName.toRegex().matches(bluetoothDeviceName)) {
                    modelFallback = spec.key
                }
            }

            // Reached only when no primary pattern matched anywhere. With no fallback either, the
            // Unknown result passes through unchanged.
            modelFallback?.let { info = info.copy(model = it, fallback = true) }

            // This is the last expression of run, so it becomes the function's result.
            info
        }

        /**
         * Runs the same primary-then-fallback search over deviceModelPattern. A null deviceModel
         * skips the search and yields Unknown without the fallback flag. In the table above only
         * TSP100IV_SK and TSP100IV define deviceModelPattern, so any other device model gives
         * Unknown there.
         */
        fun findByDeviceModel(deviceModel: String?, specs: Map<StarPrinterModel, PrinterSpec>): ModelDetectionInformation = run {
            var info = ModelDetectionInformation(StarPrinterModel.Unknown)
            var modelFallback: StarPrinterModel? = null

            // let runs only for a non-null name, which is `it` inside.
            deviceModel?.let {
                specs.forEach { spec ->
                    if (spec.value.deviceModelPattern?.first?.toRegex()?.matches(it) == true) {
                        // This is a non-local return from findByDeviceModel, as in the Bluetooth
                        // search.
                        return info.copy(model = spec.key)
                    }

                    val modelName = spec.value.deviceModelPattern?.second

                    // For example, with the table above "TSP143IIIW" fits no primary pattern but
                    // fits TSP100IV's fallback "^TSP1[0-9]{2}.*". The result is TSP100IV with
                    // fallback = true.
                    if (modelFallback == null && modelName != null && modelName.toRegex().matches(it)) {
                        modelFallback = spec.key
                    }
                }
            }

            // Only an unmatched search ends here; a fallback hit sets fallback = true on the
            // returned copy.
            modelFallback?.let { info = info.copy(model = it, fallback = true) }

            info
        }

        /**
         * Runs the same search over exModelNamePattern, and a null name yields Unknown. In the
         * table above only TSP100IV_SK, TSP100IV and mC_Label2 define this pattern, and mC_Label2
         * has no fallback, so "mC-Label2" can only match it as primary.
         */
        fun findByExModelName(exModelName: String?, specs: Map<StarPrinterModel, PrinterSpec>): ModelDetectionInformation = run {
            var info = ModelDetectionInformation(StarPrinterModel.Unknown)
            var modelFallback: StarPrinterModel? = null

            exModelName?.let {
                specs.forEach { spec ->
                    if (spec.value.exModelNamePattern?.first?.toRegex()?.matches(it) == true) {
                        // This non-local return ends findByExModelName with the first entry whose
                        // primary pattern fully matches.
                        return info.copy(model = spec.key)
                    }

                    val modelName = spec.value.exModelNamePattern?.second

                    // Regex.matches needs the whole string to fit, so "XTSP143IV" fails
                    // "^TSP1[0-9]{2}.*" even though the pattern appears inside it.
                    if (modelFallback == null && modelName != null && modelName.toRegex().matches(it)) {
                        modelFallback = spec.key
                    }
                }
            }

            // A fallback hit marks the copy with fallback = true; otherwise Unknown is returned as
            // built.
            modelFallback?.let { info = info.copy(model = it, fallback = true) }

            info
        }

        // Generic product names that do not identify a single model.
        private val excludedNames = listOf("Star TSP143", "Star TSP113", "Star TSP143GT", "Star TSP113GT")

        /**
         * Runs the same search over productNamePattern. A null name, or one listed in
         * excludedNames, skips the search and yields Unknown.
         */
        fun findByProductName(productName: String?, specs: Map<StarPrinterModel, PrinterSpec>): ModelDetectionInformation = run {
            var info = ModelDetectionInformation(StarPrinterModel.Unknown)
            var modelFallback: StarPrinterModel? = null

            productName?.let {
                // The comparison is exact and case-sensitive, so "Star TSP143IV" is not excluded.
                // "Star TSP143" would otherwise fail every primary pattern but fit TSP100IV's
                // fallback "^Star TSP1[0-9]{2}.*", coming back as TSP100IV with fallback = true.
                // Excluding it gives Unknown instead.
                if (!excludedNames.contains(it)) {
                    specs.forEach { spec ->
                        if (spec.value.productNamePattern?.first?.toRegex()?.matches(it) == true) {
                            // For example, "Star TSP143IIIU" first sets the fallback to TSP100IV,
                            // since it fits "^Star TSP1[0-9]{2}.*". The later TSP100IIIU primary
                            // "^Star TSP1[0-9]{2}IIIU" still matches, so TSP100IIIU is returned
                            // without the fallback flag.
                            return info.copy(model = spec.key)
                        }

                        val modelName = spec.value.productNamePattern?.second

                        // Product fallbacks exist only for TSP100IV_SK, TSP100IV and BSC10II in
                        // the table above; every other entry contributes primary matches only.
                        if (modelFallback == null && modelName != null && modelName.toRegex().matches(it)) {
                            modelFallback = spec.key
                        }
                    }
                }
            }

            // Reached only when no primary pattern matched; a fallback hit marks the copy with
            // fallback = true.
            modelFallback?.let { info = info.copy(model = it, fallback = true) }

            info
        }

        /**
         * Runs the same search over firmwareNamePattern. Both the pair and its first element are
         * accessed without safe calls, so every entry takes part in the primary test. The input is
         * non-null, so the search always runs.
         */
        fun findByFirmwareName(firmwareName: String, specs: Map<StarPrinterModel, PrinterSpec>): ModelDetectionInformation = run {
            var info = ModelDetectionInformation(StarPrinterModel.Unknown)
            var modelFallback: StarPrinterModel? = null

            // firmwareName cannot be null, so let only names it `it` here.
            firmwareName.let {
                specs.forEach { spec ->
                    if (spec.value.firmwareNamePattern.first.toRegex().matches(it)) {
                        // For example, a firmware name beginning "TSP100IIIB" first fits
                        // TSP100IV's fallback "^TSP1[0-9]{2}.*". It then fully matches
                        // TSP100IIIBI's primary "^TSP100IIIB.*" further on, and TSP100IIIBI is
                        // returned here.
                        return info.copy(model = spec.key)
                    }

                    // A null second element means this entry cannot be a firmware fallback.
                    val modelName = spec.value.firmwareNamePattern.second

                    // For example, "BSC10Ver1.0" fails BSC10II's primary "^BSC[0-9]{2}IIVer.*" but
                    // fits its fallback "^BSC[0-9]{2}.*". No later entry matches, so the result is
                    // BSC10II with fallback = true.
                    if (modelFallback == null && modelName != null && modelName.toRegex().matches(it)) {
                        modelFallback = spec.key
                    }
                }
            }

            // Only a firmware name that fit no primary pattern reaches here. It gets the first
            // fallback model, or stays Unknown.
            modelFallback?.let { info = info.copy(model = it, fallback = true) }

            info
        }

        /**
         * Runs the same search over peripheralNamePattern. The input is non-null, while the
         * pattern pair may be null and is then skipped.
         */
        fun findByPeripheralName(peripheralName: String, specs: Map<StarPrinterModel, PrinterSpec>): ModelDetectionInformation = run {
            var info = ModelDetectionInformation(StarPrinterModel.Unknown)
            var modelFallback: StarPrinterModel? = null

            peripheralName.let {
                // Full-string matching makes the "$" anchors redundant but harmless. The literal
                // suffix still separates "(STR-001)" names from "(STR_T-001)" names.
                specs.forEach { spec ->
                    if (spec.value.peripheralNamePattern?.first?.toRegex()?.matches(it) == true) {
                        // For example, "TSP143IIIW (STR_T-001)" fails the TSP100IV_SK and TSP100IV
                        // patterns, which both end in "\\(STR-001\\)$". It then fits TSP100IIIW's
                        // primary, and TSP100IIIW is returned here.
                        return info.copy(model = spec.key)
                    }

                    val modelName = spec.value.peripheralNamePattern?.second

                    // TSP100IV_SK's peripheral fallback "^TSP1[0-9]{2}.*\\(STR-001\\)$" is the
                    // same as TSP100IV's and comes first. For example, "TSP143 (STR-001)"
                    // therefore ends as TSP100IV_SK with fallback = true.
                    if (modelFallback == null && modelName != null && modelName.toRegex().matches(it)) {
                        modelFallback = spec.key
                    }
                }
            }

            // Reached only when no primary pattern matched; a recorded fallback sets fallback =
            // true, else Unknown is returned.
            modelFallback?.let { info = info.copy(model = it, fallback = true) }

            // This is the last expression of run and so the function's result.
            info
        }
    }
}
