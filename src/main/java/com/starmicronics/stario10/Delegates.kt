/*
 * Listener bases for printer, drawer, input device and display events, each with empty default
 * handlers, so a subclass overrides only the events it needs. All four bases carry
 * onCommunicationError taking a StarIO10Exception.
 */
package com.starmicronics.stario10

abstract class PrinterDelegate {
    open fun onReady() {}
    open fun onError() {}
    open fun onPaperReady() {}
    open fun onPaperNearEmpty() {}
    open fun onPaperEmpty() {}
    open fun onCoverOpened() {}
    open fun onCoverClosed() {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}

abstract class DrawerDelegate {
    open fun onOpenCloseSignalSwitched(openCloseSignal: Boolean) {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}

abstract class InputDeviceDelegate {
    open fun onConnected() {}
    open fun onDisconnected() {}
    open fun onDataReceived(data: List<Byte>) {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}

abstract class DisplayDelegate {
    open fun onConnected() {}
    open fun onDisconnected() {}
    open fun onCommunicationError(e: StarIO10Exception) {}
}
