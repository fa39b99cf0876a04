/*
 * Data class carrying one Android BluetoothDevice, with equality and hashing following the
 * device's own.
 */
package com.starmicronics.stario10.printerinformation

import android.bluetooth.BluetoothDevice

data class BluetoothInformation(val device: BluetoothDevice)
