package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbAccessory

/**
 * Holds a USB accessory.
 */
internal data class UsbAccessoryInformation(
    val accessory: UsbAccessory
)
