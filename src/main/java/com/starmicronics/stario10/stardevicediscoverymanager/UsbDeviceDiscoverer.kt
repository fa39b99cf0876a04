/*
 * Finds attached USB devices that have the Star vendor ID and at least one interface. Each one
 * becomes a StarPrinter for discovery callbacks, or the one matching an identifier is returned.
 * listUsbDevices feeds both discoverPrinter and findDevice, and getSerialNumber serves both lookup
 * and printer creation. Unlike the accessory path, devices are listed without a permission check;
 * permission is requested only on Android Q or later, just before the serial is read.
 * checkAvailability logs and then throws UsbUnavailable when no USB system service exists.
 */
package com.starmicronics.stario10.stardevicediscoverymanager

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.extension.getValidSerialNumber
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.printerspec.PrinterModelSpec
import com.starmicronics.stario10.printerspec.byProductName
import com.starmicronics.stario10.printerspec.emulation
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.UsbPermissionRequester
import kotlinx.coroutines.delay

@Suppress("ExplicitParameterInspection", "DEPRECATION")
internal class UsbDeviceDiscoverer(context: Context) : AbstractDiscoveryManager(context) {
    override fun checkAvailability() {
        val usbManager = context.getSystemService(Context.USB_SERVICE)
        if (usbManager == null) {
            val exception = StarIO10IllegalHostDeviceStateException(
                "USB unavailable.",
                StarIO10ErrorCode.UsbUnavailable
            )
            Logger.of(this).log {
                Logger.describe(exception)
            }
            throw exception
        }
    }

    companion object {
        private const val STAR_VENDOR_ID = 1305

        private fun listUsbDevices(context: Context): List<UsbDevice> {
            var devices = mutableListOf<UsbDevice>()
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Null entries and devices reporting zero interfaces are skipped before the vendor
            // check.
            usbManager.deviceList.values.forEach { device ->
                if (device != null) {
                    if (device.interfaceCount == 0) return@forEach
                    if (device.vendorId == STAR_VENDOR_ID) {
                        devices.add(device)
                    }
                }
            }
            return devices
        }

        private fun getSerialNumber(device: UsbDevice, context: Context): String? {
            // From Android Q (API 29), reading a device serial needs user permission, so a request
            // is made first. Its result is ignored, and the read proceeds either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                UsbPermissionRequester(context).requestPermission(device)
            }
            return device.getValidSerialNumber()
        }

        fun findDevice(identifier: String, context: Context): UsbDevice? {
            for (usbDevice in listUsbDevices(context)) {
                var name = usbDevice.deviceName
                var serialNumber = getSerialNumber(usbDevice, context)
                // matchesIdentifier sees only the identifier, so when it returns true the first
                // listed device matches. Otherwise the identifier must equal the device name or
                // its serial.
                val matchesAny = AbstractDiscoveryManager.matchesIdentifier(identifier) ||
                        (identifier == name) ||
                        (serialNumber != null) && identifier == serialNumber
                if (matchesAny) {
                    return usbDevice
                }
            }
            return null
        }
    }

    override suspend fun discoverPrinter(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        while (true) {
            for (usbDevice in listUsbDevices(context)) {
                // A SecurityException from one device, such as one raised while reading its serial
                // without permission, drops only that device from this pass. Discovery continues.
                try {
                    val printer = createPrinter(usbDevice)
                    callback.onPrinterFound(printer)
                } catch (e: SecurityException) {
                    // ignore
                }
            }
            // Cancellation is checked only after each full pass, so at least one pass runs. Each
            // pass reports every listed device again, then waits 10 ms.
            if (cancellationToken.isCancelled()) {
                callback.onDiscoveryFinished()
                return
            } else {
                delay(10)
            }
        }
    } // discoverPrinter

    private fun createPrinter(usbDevice: UsbDevice): StarPrinter {
        var settings = StarConnectionSettings(InterfaceType.Usb)
        var information = StarPrinterInformation()
        information.usbDeviceInformation = UsbDeviceInformation(usbDevice)
        val serialNumber: String? = getSerialNumber(usbDevice, context)
        // A serial becomes the connection identifier. Without one, the device name is used, which
        // findDevice also accepts.
        if (serialNumber != null) {
            settings.identifier = serialNumber
            information.connectionIdentifier.usbSerialNumber = serialNumber
        } else {
            settings.identifier = usbDevice.deviceName
        }
        // A null product name becomes an empty string, so model detection always receives a value.
        var productName = usbDevice.productName ?: ""
        val detectModel = PrinterModelSpec.byProductName(productName)
        information.modelDetectionInformation = detectModel
        information.model = detectModel.modelValue
        information.emulation = information.model.emulation
        return StarPrinter(information, settings, context)
    } // createPrinter
}
