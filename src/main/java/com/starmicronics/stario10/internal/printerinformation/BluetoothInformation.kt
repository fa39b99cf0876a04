package com.starmicronics.stario10.internal.printerinformation

import android.bluetooth.BluetoothDevice

/**
 * Holds a Bluetooth device.
 */
internal data class BluetoothInformation(
    val device: BluetoothDevice
)
