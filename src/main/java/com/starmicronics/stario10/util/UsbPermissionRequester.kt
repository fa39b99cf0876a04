/*
 * Asks the Android USB service for access to a device or accessory and blocks the calling thread,
 * polling every 100 ms, until access is granted, the caller cancels or interrupts it, or the
 * timeout passes. The companion state is shared by every instance. Its last-request time limits
 * system requests to one per 3 s, and a call made inside that window returns at once with the
 * current permission instead of waiting. Each call ends by reporting whatever hasPermission says
 * at that moment.
 */
package com.starmicronics.stario10.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

internal class UsbPermissionRequester {

    companion object {
        private const val REQUEST_TIMEOUT_DEFAULT_MS = 5 * 1000
        private val PERMISSION_ACTION = "com.starmicronics.stario10.USB_PERMISSION"
        private val receivers = HashMap<String, BroadcastReceiver>()
        private val PERMISSION_WAIT_MS = 3 * 1000
        private var lastRequestTime = 0L
    }

    private val context: Context
    /**
     * Volatile so a cancel() from another thread is seen by the polling loop.
     */
    @Volatile private var cancelled = false
    private val requestTimeout: Long

    constructor(context: Context, requestTimeout: Int = REQUEST_TIMEOUT_DEFAULT_MS) {
        this.context = context
        // A negative timeout is clamped to 0, so the loop stops after its first sleep unless
        // permission arrived.
        this.requestTimeout = if (requestTimeout < 0) 0 else requestTimeout.toLong()
    }

    private fun requestPermissionAndWait(device: Any): Boolean {
        // Cleared here, so a cancel() made before this call has no effect on it.
        cancelled = false

        if (!hasPermission(device)) {
            val deviceKey = getDeviceKey(device)

            var requestBusy = false

            // Synchronizing on the shared map serializes the throttle check and the update of
            // lastRequestTime across all instances.
            synchronized(receivers) {
                val intent = Intent(PERMISSION_ACTION)
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE)

                if (receivers[deviceKey] == null) {
                    // When lastRequestTime is 0 the gap is huge and the request is sent. If the
                    // last request was 1 s ago, 3000 < 1000 is false, so the call is marked busy
                    // and skips waiting.
                    if (PERMISSION_WAIT_MS < System.currentTimeMillis() - lastRequestTime) {
                        lastRequestTime = System.currentTimeMillis()
                        requestBusy = false
                        sendPermissionRequest(device, pendingIntent)
                    } else {
                        requestBusy = true
                    }
                } else {
                    // With an entry present and the window expired, every receiver is unregistered
                    // and the time reset. This call still reports busy, so only a later call can
                    // send a new request.
                    if (PERMISSION_WAIT_MS < System.currentTimeMillis() - lastRequestTime) {
                        lastRequestTime = 0
                        receivers.values.forEach { receiver ->
                            context.unregisterReceiver(receiver)
                        }
                        receivers.clear()
                    }

                    requestBusy = true
                }
            }

            val startTime = System.currentTimeMillis()
            while (!hasPermission(device)) {
                if (requestBusy) break

                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    // An interrupt ends the wait the same way cancel() does.
                    cancelled = true
                }

                if (cancelled || hasPermission(device) || requestTimeout < System.currentTimeMillis() - startTime) {
                    if (hasPermission(device)) {
                        // A grant resets the throttle, so the next request for another device is
                        // sent without the 3 s wait.
                        lastRequestTime = 0
                    }

                    synchronized(receivers) {
                        receivers.remove(deviceKey)
                    }
                    break
                }
            }
        }

        return hasPermission(device)
    }

    private fun getDeviceKey(device: Any): String {
        return when(device) {
            is UsbDevice -> {
                device.deviceName
            }
            is UsbAccessory -> {
                device.model
            }
            else -> {
                ""
            }
        }
    }

    private fun hasPermission(device: Any): Boolean {
        // Without a USB service, permission is reported as not granted.
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager? ?: return false
        return when(device) {
            is UsbDevice -> {
                usbManager.hasPermission(device)
            }
            is UsbAccessory -> {
                usbManager.hasPermission(device)
            }
            else -> {
                false
            }
        }
    }

    private fun sendPermissionRequest(device: Any, pendingIntent: PendingIntent) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager? ?: return
        when(device) {
            is UsbDevice -> {
                usbManager.requestPermission(device, pendingIntent)
            }
            is UsbAccessory -> {
                usbManager.requestPermission(device, pendingIntent)
            }
            else -> Unit
        }
    }

    fun requestPermission(device: UsbDevice): Boolean {
        return requestPermissionAndWait(device)
    }

    fun requestPermission(accessory: UsbAccessory): Boolean {
        return requestPermissionAndWait(accessory)
    }

    fun cancel() {
        cancelled = true
    }
}
