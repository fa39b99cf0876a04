package com.starmicronics.stario10

interface StarDeviceDiscoveryManager {
    /**
     * Milliseconds that a discovery runs before onDiscoveryFinished.
     */
    var discoveryTime: Int
    var callback: Callback?

    fun startDiscovery()
    fun stopDiscovery()

    /**
     * Expect repeated reports of one printer; ReceiptExample drops them by identifier.
     */
    interface Callback {
        fun onPrinterFound(printer: StarPrinter)
        fun onDiscoveryFinished()
    }
}
