/*
 * Builds a discovery manager for one or more interface types. The public list method drops
 * duplicate types. If one type remains, it returns a single manager. Otherwise it wraps one
 * manager per type in a multi-manager. The private method maps each type to its concrete manager.
 * Empty lists and unsupported types are logged and thrown as argument exceptions.
 */
package com.starmicronics.stario10

import android.content.Context
import androidx.annotation.Keep
import com.starmicronics.stario10.log.Logger
import com.starmicronics.stario10.stardevicediscoverymanager.BluetoothDeviceFinder
import com.starmicronics.stario10.stardevicediscoverymanager.LanDiscoveryManager
import com.starmicronics.stario10.stardevicediscoverymanager.MultiDiscoveryManager
import com.starmicronics.stario10.stardevicediscoverymanager.UsbAccessoryDiscoverer
import com.starmicronics.stario10.stardevicediscoverymanager.UsbDeviceDiscoverer

class StarDeviceDiscoveryManagerFactory private constructor(){
    @Keep
    companion object {
        private fun create(interfaceType: InterfaceType, context: Context): StarDeviceDiscoveryManager {
            Logger.of(this).log {
                Logger.formatArguments(interfaceType)
            }
            return when (interfaceType) {
                InterfaceType.Lan -> LanDiscoveryManager(context)
                InterfaceType.Bluetooth -> BluetoothDeviceFinder(context)
                // USB is itself a combined manager over the device and accessory discoverers, so a
                // list holding USB and another type nests one multi-manager inside another.
                InterfaceType.Usb -> MultiDiscoveryManager(listOf(UsbDeviceDiscoverer(context),
                        UsbAccessoryDiscoverer(context)), context)
                else -> {
                    val e = StarIO10ArgumentException("Not supported interface.")
                    Logger.of(this).log {
                        Logger.describe(e)
                    }
                    throw e
                }
            }
        }

        fun create(interfaceTypes: List<InterfaceType>, context: Context): StarDeviceDiscoveryManager {
            Logger.of(this).log {
                Logger.formatArguments(interfaceTypes)
            }
            if (interfaceTypes.isNotEmpty()) {
                // Example: [Lan, Lan] becomes [Lan] and yields a plain LAN manager, while [Lan,
                // Usb, Lan] becomes [Lan, Usb] and yields a multi-manager of two.
                val uniqueInterfaces = interfaceTypes.distinct()
                if (uniqueInterfaces.size == 1) {
                    return create(interfaceTypes[0], context)
                } else {
                    val starDeviceDiscoveryManagerList = uniqueInterfaces.map {
                        create(it, context)
                    }
                    return MultiDiscoveryManager(starDeviceDiscoveryManagerList, context)
                }

            } else {
                val e = StarIO10ArgumentException("Interface is not specified.")

                Logger.of(this).log {
                    Logger.describe(e)
                }
                throw e
            }
        }
    }
}
