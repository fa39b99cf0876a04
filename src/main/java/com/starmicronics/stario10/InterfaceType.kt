/*
 * The three transports that connection settings and discovery accept: LAN, Bluetooth and USB.
 */
package com.starmicronics.stario10

enum class InterfaceType {
    Lan,
    Bluetooth,
    Usb
}
