/*
 * Picks the PrinterSpec implementation for a connection by checking the runtime type of its
 * RawPort. The USB and accessory variants also receive the Android Context.
 */
package com.starmicronics.stario10.printerspec

import android.content.Context
import com.starmicronics.stario10.rawport.BluetoothPort
import com.starmicronics.stario10.rawport.LanRawPort
import com.starmicronics.stario10.rawport.RawPort
import com.starmicronics.stario10.rawport.UsbAccessoryPort
import com.starmicronics.stario10.rawport.UsbRawPort

internal class PrinterConnectionFactory private constructor() {
    companion object {
        /**
         * The branches are checked top to bottom, and the first type that matches wins. Any other
         * RawPort subtype throws IllegalArgumentException with no message.
         */
        fun create(port: RawPort, context: Context): PrinterSpec = when (port) {
            is LanRawPort -> NicPrinterSpec(port)
            is BluetoothPort ->  PrinterSpecDetector(port)
            is UsbRawPort -> UsbPrinterSpec(port, context)
            is UsbAccessoryPort -> AccessoryPrinterSpec(port, context)
            else -> throw IllegalArgumentException()
        }
    }
}
