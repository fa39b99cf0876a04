/*
 * Helpers for a USB device: they find the first IN and the first OUT endpoint on interface 0, and
 * return the serial number only when it is long enough. The two endpoint lookups follow the same
 * steps and differ only in the direction they match.
 */
package com.starmicronics.stario10.extension

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint

internal fun UsbDevice.getInEndpoint(): UsbEndpoint?
    {
        // Only interface 0 is examined; endpoints are checked in index order, and the first one
        // with the IN direction is returned.
        val usbInterface = getInterface(0)
        for (i in 0..<usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(i)
            if (endpoint.direction == UsbConstants.USB_DIR_IN) {
                return endpoint
            }
        }
        // Interface 0 has no IN endpoint.
        return null
    }

internal fun UsbDevice.getOutEndpoint(): UsbEndpoint?
    {
        // Same rule as getInEndpoint, but returns the first OUT endpoint.
        val usbInterface = getInterface(0)
        for (i in 0..<usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(i)
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                return endpoint
            }
        }
        return null
    }

internal fun UsbDevice.getValidSerialNumber(): String?
    {
        // A missing serial number becomes the empty string, so it falls into the null branch along
        // with any serial shorter than eight characters.
        val serialNumber = serialNumber ?: ""
        return if(serialNumber.count() >= 8)
            serialNumber
        else
            null
    }
