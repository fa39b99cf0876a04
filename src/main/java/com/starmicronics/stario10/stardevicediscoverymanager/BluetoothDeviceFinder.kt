/*
 * Lists bonded Bluetooth devices whose address starts with one of a fixed set of three-octet
 * prefixes, and turns each one into a StarPrinter for discovery. checkAvailability throws when
 * there is no enabled default adapter. discoverPrinter reports every matching bonded device every
 * 10 ms until the token is cancelled, then calls onDiscoveryFinished. createPrinter builds the
 * printer information from the device's normalized address and its Bluetooth name, and the name
 * sets the model and emulation. The companion's findDevice uses the same bonded-device filter to
 * look up one device by address or name.
 */
package com.starmicronics.stario10.stardevicediscoverymanager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.printerinformation.BluetoothInformation
import com.starmicronics.stario10.printerspec.PrinterModelSpec
import com.starmicronics.stario10.printerspec.byBluetoothName
import com.starmicronics.stario10.printerspec.emulation
import com.starmicronics.stario10.util.CancellationToken
import com.starmicronics.stario10.util.TextUtils
import kotlinx.coroutines.delay

internal class BluetoothDeviceFinder(context: Context) : AbstractDiscoveryManager(context) {
    override fun checkAvailability() {
        // A missing adapter and a disabled one both fail here, because null?.isEnabled gives null,
        // which is not true.
        if (BluetoothAdapter.getDefaultAdapter()?.isEnabled != true) {
            @Suppress("ThrowableNotThrown")
            val exception = StarIO10IllegalHostDeviceStateException(
                "Bluetooth unavailable.",
                StarIO10ErrorCode.BluetoothUnavailable
            )
            Logger.of(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    override suspend fun discoverPrinter(
        callback: StarDeviceDiscoveryManager.Callback,
        cancellationToken: CancellationToken
    ) {
        // Each pass reports every bonded printer again, so the callback can get the same printer
        // many times. The token is read only after reporting, so at least one pass always runs.
        while (true) {
            findBondedPrinters().forEach { callback.onPrinterFound(createPrinter(it)) }
            if (cancellationToken.isCancelled()) break
            delay(10)
        }
        callback.onDiscoveryFinished()
    }

    private fun createPrinter(bluetoothDevice: BluetoothDevice): StarPrinter {
        // The normalized address is used both as the connection identifier and as the stored
        // bluetoothAddress, so the two always match.
        val identifier = TextUtils.normalizeMacAddress(bluetoothDevice.address)
        val connectionSettings = StarConnectionSettings(InterfaceType.Bluetooth, identifier)
        val printerInformation = StarPrinterInformation()
        printerInformation.bluetoothInformation = BluetoothInformation(bluetoothDevice)
        printerInformation.connectionIdentifier.bluetoothAddress = identifier
        val bluetoothDeviceName = bluetoothDevice.name ?: ""
        val modelDetectionInformation = PrinterModelSpec.byBluetoothName(bluetoothDeviceName)
        printerInformation.modelDetectionInformation = modelDetectionInformation
        printerInformation.model = modelDetectionInformation.modelValue
        // Emulation is derived from the model, so the model must be set first.
        printerInformation.emulation = printerInformation.model.emulation
        return StarPrinter(printerInformation, connectionSettings, context)
    }

    companion object {
        // Address prefixes of bonded devices that are treated as printers.
        private val knownOuiPrefixes = listOf(
            "00:15:0E",
            "1C:B8:57",
            "00:12:F3",
            "8C:DE:52",
            "34:81:F4",
            "00:11:62",
        )

        private fun isPrinterDevice(device: BluetoothDevice): Boolean {
            if (device.address == null) return false
            // The first eight characters are the first three octets. For example,
            // "00:15:0E:12:34:56" gives "00:15:0E", which is in the list. The comparison is exact,
            // including letter case.
            return knownOuiPrefixes.contains(device.address.substring(0, 8))
        }

        fun findDevice(identifier: String): BluetoothDevice? {
            // Both sides are normalized, so an identifier written in a different form from the
            // device's address can still match. The device name is compared with the normalized
            // identifier, not the raw one.
            val normalizedIdentifier = TextUtils.normalizeMacAddress(identifier)
            return findBondedPrinters().firstOrNull {
                val normalizedAddress = TextUtils.normalizeMacAddress(it.address)
                val name = it.name ?: ""
                AbstractDiscoveryManager.matchesIdentifier(identifier) ||
                    normalizedIdentifier == normalizedAddress ||
                    normalizedIdentifier == name
            }
        }

        private fun findBondedPrinters(): List<BluetoothDevice> {
            // The default adapter is used without a null check, so Bluetooth hardware must be
            // present.
            return BluetoothAdapter.getDefaultAdapter()
                .bondedDevices
                .filter { isPrinterDevice(it) }
        }
    }
}
