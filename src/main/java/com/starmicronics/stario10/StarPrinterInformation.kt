/*
 * Describes a detected printer. Anyone can read the model and emulation, but only code inside the
 * module can set them, and the connection and interface details stay internal. The reserved map
 * uses ObjectDumper to flatten those details into one map and skips any interface that is null.
 * Because toString embeds that map, printing the object also rebuilds the map and logs a warning.
 */
package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.autoswitchinterface.StarConnectionIdentifier
import com.starmicronics.stario10.printerinformation.BluetoothInformation
import com.starmicronics.stario10.printerinformation.ModelDetectionInformation
import com.starmicronics.stario10.printerinformation.StarNicInformation
import com.starmicronics.stario10.printerinformation.UsbAccessoryInformation
import com.starmicronics.stario10.printerinformation.UsbDeviceInformation
import com.starmicronics.stario10.util.ObjectDumper

@Suppress("unused")
class StarPrinterInformation {
    var model: StarPrinterModel = StarPrinterModel.Unknown
        internal set

    var emulation: StarPrinterEmulation = StarPrinterEmulation.Unknown
        internal set

    /**
     * Never null, so its entries are always part of reserved.
     */
    @Suppress("PropertyName")
    internal var connectionIdentifier: StarConnectionIdentifier = StarConnectionIdentifier()

    @Suppress("PropertyName")
    internal var nicInformation: StarNicInformation? = null

    @Suppress("PropertyName")
    internal var bluetoothInformation: BluetoothInformation? = null

    @Suppress("PropertyName")
    internal var usbDeviceInformation: UsbDeviceInformation? = null

    @Suppress("PropertyName")
    internal var usbAccessoryInformation: UsbAccessoryInformation? = null

    @Suppress("PropertyName")
    internal var modelDetectionInformation: ModelDetectionInformation? = null

    /**
     * Rebuilt on every read; later putAll calls overwrite earlier keys with the same name, so the
     * order of these steps decides which value wins.
     */
    val reserved: Map<String, Any>
        get() {
            Log.w("StarPrinterInformation", "Reserved parameter.")

            val result = mutableMapOf<String, Any>()

            result.putAll(ObjectDumper.toMap(connectionIdentifier))

            nicInformation?.let {
                result.putAll(ObjectDumper.toMap(it))
            }

            bluetoothInformation?.let {
                result.putAll(ObjectDumper.toMap(it))
            }

            usbDeviceInformation?.let {
                result.putAll(ObjectDumper.toMap(it))
            }

            usbAccessoryInformation?.let {
                result.putAll(ObjectDumper.toMap(it))
            }

            modelDetectionInformation?.let {
                // Written last, so these two keys override any same-named keys from the dumps
                // above.
                result["isModelEstimated"] = it.isEstimated
                result["isFallbackModel"] = it.fallback
            }

            return result
        }

    override fun toString(): String {
        // Reading reserved here logs the warning each time the object is turned into text.
        return "model : " + model + ", emulation : " + emulation + ", reserved : " + reserved
    }
}
