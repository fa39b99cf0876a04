/*
 * Identifies the model and emulation of a network printer. performDetection uses the port's stored
 * NIC information, or else finds the device within the timeout. It resolves the model from the
 * device model, then resolves again from the name detail when that spec sets
 * detectModelByExModelName.
 */
package com.starmicronics.stario10.printerspec

import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.stardevicediscoverymanager.LanDiscoveryManager

/**
 * NIC (Network Interface Card) Printers
 *
 */
class NicPrinterSpec(port: LanRawPort) : AbstractPrinterSpec(port) {

    override val port: LanRawPort = port

    override fun performDetection(timeoutInMilliseconds: Int) {
        val nicInformation = port.nicInformation
            ?: LanDiscoveryManager.findDevice(port.identifier, timeoutInMilliseconds)
        var detectedInfo = PrinterModelSpec.byDeviceModel(nicInformation.deviceModel)
        // Models flagged in their spec are detected again from the name detail
        if (detectedInfo.modelValue.detectModelByExModelName) {
            // A null name detail becomes an empty string before the ex-model-name search.
            detectedInfo = PrinterModelSpec.byExModelName(nicInformation.nameDetail ?: "")
        }
        printerInfo = detectedInfo
        emulation = printerInfo.modelValue.emulation
    }
}
