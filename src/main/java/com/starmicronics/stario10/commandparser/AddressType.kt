package com.starmicronics.stario10.commandparser

/**
 * The address fields of the printer information reply.
 */
enum class AddressType {
    /**
     * Keys of AddressParser's result map, one for each reply prefix.
     */
    BluetoothAddress,
    MacAddress,
    UsbSerialNumber
}
