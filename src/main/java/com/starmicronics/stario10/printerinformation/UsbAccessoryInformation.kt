/*
 * Data class carrying one Android UsbAccessory, with equality and hashing following the
 * accessory's own.
 */
package com.starmicronics.stario10.printerinformation

import android.hardware.usb.UsbAccessory

data class UsbAccessoryInformation(val accessory: UsbAccessory)
