/*
 * Identifies the model and emulation of a printer reached through a USB accessory port.
 * performDetection uses the port's accessory, or else looks one up by the port identifier. It
 * resolves the model from that accessory, and with no accessory it logs and throws
 * StarIO10NotFoundException.
 */
package com.starmicronics.stario10.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.rawport.UsbAccessoryPort
import com.starmicronics.stario10.stardevicediscoverymanager.UsbAccessoryDiscoverer

/**
 * USB Accessory Printers
 *
 */
class AccessoryPrinterSpec(port: UsbAccessoryPort, private val context: Context) : AbstractPrinterSpec(port) {

    override val port: UsbAccessoryPort = port

    override fun performDetection(timeoutInMilliseconds: Int) {
        val accessory = port.accessory
            ?: UsbAccessoryDiscoverer.findAccessory(port.identifier, context)
        if (accessory != null) {
            // The accessory's model string goes to the same product-name search that
            // UsbPrinterSpec uses for a USB device's product name.
            printerInfo = PrinterModelSpec.byProductName(accessory.model)
            emulation = printerInfo.modelValue.emulation
        } else {
            StarIO10NotFoundException("Device not found.").also {
                Logger.of(this).log { Logger.describe(it) }
            }.run {
                throw this
            }
        }
    }

}
