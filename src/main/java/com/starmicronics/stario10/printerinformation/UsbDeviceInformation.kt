/*
 * Data class carrying one Android UsbDevice, with equality and hashing following the device's own.
 */
package com.starmicronics.stario10.printerinformation

import android.hardware.usb.UsbDevice

data class UsbDeviceInformation(val device: UsbDevice)
