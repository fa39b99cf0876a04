/*
 * Identifies the model and emulation of a USB-attached printer from the device's product name. It
 * uses the port's device when present, otherwise it finds one by the port identifier. printerInfo
 * is set before emulation because emulation is read from it.
 */
package com.starmicronics.stario10.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.rawport.UsbRawPort
import com.starmicronics.stario10.stardevicediscoverymanager.UsbDeviceDiscoverer

/**
 * USB Printers
 *
 */
internal class UsbPrinterSpec(port: UsbRawPort, private val context: Context) : AbstractPrinterSpec(port) {
    override val port: UsbRawPort = port

    override fun performDetection(timeoutInMilliseconds: Int) {
        val device = port.device
            ?: UsbDeviceDiscoverer.findDevice(port.identifier, context)
        // A device found without a product name is handled like no device at all: the exception is
        // logged and thrown.
        if (device?.productName != null) {
            printerInfo = PrinterModelSpec.byProductName(device.productName)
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
