package com.starmicronics.stario10.rawport

import android.content.Context
import android.hardware.usb.UsbAccessory
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10ArgumentException
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.stardevicediscoverymanager.UsbAccessoryDiscoverer

/**
 * Factory for creating instances of the `RawPort` interface.
 */
internal class RawPortFactory {
    companion object {
        /**
         * Generates the `RawPort` for the specified `InterfaceType`.
         *
         * @param interfaceType The `InterfaceType` for the `RawPort`.
         * @param identifier The identifier of the port.
         * @param context The `Context` for communication.
         * @return The generated `RawPort`.
         */
        fun create(interfaceType: InterfaceType, identifier: String, context: Context): RawPort =
            when (interfaceType) {
                // Each call builds a new port; no instance is shared between callers.
                InterfaceType.Lan -> LanRawPort(identifier)
                InterfaceType.Bluetooth -> BluetoothPort(identifier)
                InterfaceType.Usb -> {
                    // An attached USB accessory matching the identifier takes precedence; when
                    // none is found the identifier is treated as a plain USB device.
                    val accessory: UsbAccessory? = UsbAccessoryDiscoverer.findAccessory(identifier, context)
                    if (accessory != null) {
                        UsbAccessoryPort(identifier, context).apply {
                            // The accessory found here is handed over so the port does not have to
                            // look it up again.
                            this.accessory = accessory
                        }
                    } else {
                        UsbRawPort(identifier, context)
                    }
                }
                else -> {
                    val exception = StarIO10ArgumentException("Not supported interface.")
                    Logger.of(this).log { Logger.describe(exception) }
                    throw exception
                }
            }
    }
}
