/*
 * Builds the status monitor for each kind of peripheral delegate, returning null when no delegate
 * is given. Printer and drawer monitors are built for any model. Input-device and display monitors
 * are built only when EmulationResolver reports that the model supports that device; otherwise the
 * result is null.
 */
package com.starmicronics.stario10.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.printerspec.EmulationResolver

class MonitorFactory {
    companion object {
        fun createPrinterMonitor(delegate: PrinterDelegate?, model: StarPrinterModel): StatusMonitor? {
            delegate ?: return null
            return PrinterStatusMonitor(delegate)
        }

        fun createDrawerMonitor(delegate: DrawerDelegate?, model: StarPrinterModel): StatusMonitor? {
            delegate ?: return null
            return DrawerMonitor(delegate)
        }

        fun createInputDeviceMonitor(delegate: InputDeviceDelegate?, model: StarPrinterModel): StatusMonitor? {
            delegate ?: return null
            // Having a delegate is not enough here: an unsupported model still yields null, so
            // callers must handle a missing monitor.
            return if (EmulationResolver.supportsInputDevice(model)) InputDeviceMonitor(delegate) else null
        }

        fun createDisplayMonitor(delegate: DisplayDelegate?, model: StarPrinterModel): StatusMonitor? {
            delegate ?: return null
            return if (EmulationResolver.supportsDisplay(model)) DisplayMonitor(delegate) else null
        }
    }
}
