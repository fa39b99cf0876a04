package com.starmicronics.stario10.internal.printerinformation

import android.bluetooth.BluetoothDevice
import com.starmicronics.stario10.WLanSettingServiceStatus

/**
 * Holds a Bluetooth LE device together with its signal strength and reported capabilities.
 */
internal data class BluetoothLEInformation(
    val device: BluetoothDevice,
    val rssi: Int = -127,
    var modelName: String? = null,
    var address: String? = null,
    var capPrintService: Boolean = false,
    var capWLanSettingService: Boolean = false,
    var wLanSettingServiceStatus: WLanSettingServiceStatus? = null
)
