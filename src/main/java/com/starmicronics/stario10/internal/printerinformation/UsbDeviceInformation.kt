package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbDevice

/**
 * Holds a USB device.
 */
internal data class UsbDeviceInformation(
    val device: UsbDevice
)
