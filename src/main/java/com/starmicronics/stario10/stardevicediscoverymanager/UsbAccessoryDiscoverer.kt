/*
 * Finds Star USB accessories attached to the Android host. Each one becomes a StarPrinter for
 * discovery callbacks, or the one matching an identifier is returned. Both discoverPrinter and
 * findAccessory start from listUsbAccessories, which filters the system accessory list by
 * manufacturer and keeps only accessories whose permission request returned true. A serial number
 * comes only from an accessory serial that begins with USB_SERIAL_PREFIX; otherwise the accessory
 * model serves as the identifier. checkAvailability logs and then throws UsbUnavailable when the
 * host returns no USB system service.
 */
package com.starmicronics.stario10.stardevicediscoverymanager

import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.printerspec.PrinterModelSpec
import com.starmicronics.stario10.printerspec.byProductName
import com.starmicronics.stario10.printerspec.emulation
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.UsbPermissionRequester
import kotlinx.coroutines.delay

internal class UsbAccessoryDiscoverer(context: Context) : AbstractDiscoveryManager(context) {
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
        private const val STAR_MANUFACTURER = "STAR"
        private const val STAR_MICRONICS_MANUFACTURER = "Star Micronics"
        private const val PRINTER_SERIAL_PREFIX = "PrSrN="
        private const val USB_SERIAL_PREFIX = "UsSrN="

        private fun listUsbAccessories(context: Context): List<UsbAccessory> {
            // The cast fails if the system returns no USB service. checkAvailability reports that
            // same case as UsbUnavailable.
            var usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // A null accessory list yields an empty result rather than an error.
            var accessoryList = usbManager.accessoryList ?: return emptyList()
            var accessories = mutableListOf<UsbAccessory>()
            for (accessory in accessoryList) {
                // Accessories from other manufacturers are dropped without a permission request.
                // The manufacturer must exactly equal one of the two strings.
                if (accessory.manufacturer == STAR_MANUFACTURER || accessory.manufacturer == STAR_MICRONICS_MANUFACTURER) {
                    var usbPermissionRequester = UsbPermissionRequester(context)
                    // Only accessories whose permission request returns true are kept, so an
                    // accessory without permission is invisible to both discovery and lookup.
                    if (usbPermissionRequester.requestPermission(accessory)) {
                        accessories.add(accessory)
                    }
                }
            }
            return accessories
        }

        private fun extractSerialNumber(accessory: UsbAccessory): String? {
            val serialNumber = accessory.serial
            // For example, serial UsSrN=ABC123 yields ABC123. A null serial, or one without the
            // prefix, yields null.
            if ((serialNumber != null) && serialNumber.startsWith(USB_SERIAL_PREFIX)) {
                return serialNumber.substring(USB_SERIAL_PREFIX.length)
            }
            return null
        }

        fun findAccessory(identifier: String, context: Context): UsbAccessory? {
            for (accessory in listUsbAccessories(context)) {
                var usbAccessoryName = accessory.model
                var usbSerialNumber = extractSerialNumber(accessory)
                // matchesIdentifier sees only the identifier, so when it returns true the first
                // listed accessory matches. Otherwise the identifier must equal the model or the
                // extracted serial.
                val matchesAny =
                    AbstractDiscoveryManager.matchesIdentifier(identifier) ||
                            identifier == usbAccessoryName ||
                            (usbSerialNumber != null) && identifier == usbSerialNumber
                if (matchesAny) {
                    return accessory
                }
            }
            return null
        }
    }

    override suspend fun discoverPrinter(callback: StarDeviceDiscoveryManager.Callback, cancellationToken: CancellationToken) {
        while (true) {
            // Every pass reports each currently listed accessory again, so the same printer
            // reaches onPrinterFound roughly every 10 ms plus listing time.
            for (accessory in listUsbAccessories(context)) {
                callback.onPrinterFound(createPrinter(accessory))
            }
            // Cancellation is checked only after a full pass, so at least one pass always runs
            // before onDiscoveryFinished.
            if (cancellationToken.isCancelled()) {
                callback.onDiscoveryFinished()
                return
            } else {
                delay(10)
            }
        }
    } // discoverPrinter

    private fun createPrinter(accessory: UsbAccessory): StarPrinter {
        var settings = StarConnectionSettings(InterfaceType.Usb)
        var information = StarPrinterInformation()
        information.usbAccessoryInformation = UsbAccessoryInformation(accessory)
        var serialNumber = extractSerialNumber(accessory)
        // When present, the serial becomes the connection identifier, which findAccessory also
        // compares. Otherwise the model name is used.
        if (serialNumber != null) {
            settings.identifier = serialNumber
            information.connectionIdentifier.usbSerialNumber = serialNumber
        } else {
            settings.identifier = accessory.model
        }
        // The model, and through it the emulation, are derived only from the accessory's model
        // string.
        val detectModel = PrinterModelSpec.byProductName(accessory.model)
        information.modelDetectionInformation = detectModel
        information.model = detectModel.modelValue
        information.emulation = information.model.emulation
        return StarPrinter(information, settings, context)
    } // createPrinter
}
