/*
 * Stores printer connection identifiers as a JSON array of string maps in a file under the app
 * directory, and reads address identifiers from a connected printer. fetchIdentifier sends an
 * AddressParser query and fills in the MAC, Bluetooth and USB serial values. upsertIdentifier
 * loads the whole file, replaces a matching entry or appends a new one, then rewrites the file.
 * findIdentifier loads the file and returns the first match. Every call rereads the file; nothing
 * is cached in memory.
 */
package com.starmicronics.stario10.autoswitchinterface

import android.content.Context
import com.starmicronics.stario10.commandparser.AddressType
import com.starmicronics.stario10.commandparser.AddressParser
import com.starmicronics.stario10.printerport.PrinterPort
import com.starmicronics.stario10.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.starxpandcommand.json.JsonWriter
import com.starmicronics.stario10.util.AppDirectories
import com.starmicronics.stario10.util.CommandTransport
import java.io.File
import java.io.FileOutputStream

internal class ConnectionIdentifierStore {
    companion object {
        private const val FILE_NAME = "connection_identifier.json"

        private const val SPECIFIED_IDENTIFIER_KEY = "specified_identifier"
        private const val MAC_ADDRESS_KEY = "mac_address"
        private const val BLUETOOTH_ADDRESS_KEY = "bluetooth_address"
        private const val USB_SERIAL_NUMBER_KEY = "usb_serial_number"

        /**
         * Writes only the fields that are non-null. A null field is left out of its map and reads
         * back as null.
         */
        private fun saveIdentifiers(identifiers: List<StarConnectionIdentifier>, context: Context) {
            val jsonWriter = JsonWriter()
            val list = ArrayList<Map<String, String>>()
            for (identifier in identifiers) {
                val map = mutableMapOf<String, String>()
                if (identifier.specifiedIdentifier != null) {
                    map[SPECIFIED_IDENTIFIER_KEY] = identifier.specifiedIdentifier!!
                }
                if (identifier.macAddress != null) {
                    map[MAC_ADDRESS_KEY] = identifier.macAddress!!
                }
                if (identifier.bluetoothAddress != null) {
                    map[BLUETOOTH_ADDRESS_KEY] = identifier.bluetoothAddress!!
                }
                if (identifier.usbSerialNumber != null) {
                    map[USB_SERIAL_NUMBER_KEY] = identifier.usbSerialNumber!!
                }
                list.add(map)
            }
            val json = jsonWriter.toJson(list)
            val file = getIdentifierFile(context)
            // FileOutputStream without append truncates the file, so the new list completely
            // replaces the stored one.
            FileOutputStream(file).use {
                it.write(json.toByteArray())
            }
        }

        /**
         * Returns an empty list when the file is missing or its top-level JSON value is not an
         * array. Array entries that are not maps, values that are not strings, and unknown keys
         * are skipped.
         */
        private fun loadIdentifiers(context: Context): List<StarConnectionIdentifier> {
            val identifiers = ArrayList<StarConnectionIdentifier>()
            val file = getIdentifierFile(context)
            if (!file.exists()) {
                return identifiers
            }
            val json = file.bufferedReader().use { it.readText() }
            val parsedObj = JsonParser().parse(json)
            if (parsedObj !is List<*>) {
                return identifiers
            }
            for (obj in parsedObj) {
                if (obj !is Map<*, *>) {
                    continue
                }
                val identifier = StarConnectionIdentifier()
                for ((key, value) in obj) {
                    if (value !is String) {
                        continue
                    }
                    if (key == SPECIFIED_IDENTIFIER_KEY) {
                        identifier.specifiedIdentifier = value
                    }
                    else if (key == MAC_ADDRESS_KEY) {
                        identifier.macAddress = value
                    }
                    else if (key == BLUETOOTH_ADDRESS_KEY) {
                        identifier.bluetoothAddress = value
                    }
                    else if (key == USB_SERIAL_NUMBER_KEY) {
                        identifier.usbSerialNumber = value
                    }
                }
                // An entry is kept only if all three addresses are present, while
                // specifiedIdentifier is optional. Entries written from fetchIdentifier always
                // pass, because that method fills every address.
                if (identifier.macAddress != null &&
                    identifier.bluetoothAddress != null &&
                    identifier.usbSerialNumber != null) {
                    identifiers.add(identifier)
                }
            }
            return identifiers
        }

        private fun getIdentifierFile(context: Context): File {
            return File(AppDirectories.getAppDirectory(context), FILE_NAME)
        }

        /**
         * Any address the printer does not report becomes UNAVAILABLE_IDENTIFIER, so all three
         * address fields come back non-null. specifiedIdentifier is left unset for the caller to
         * fill.
         */
        fun fetchIdentifier(port: PrinterPort, timeout: Int): StarConnectionIdentifier {
            val addressParser = AddressParser()

            // Executes the AddressParser query within timeout; its fields are read only after
            // this returns.
            CommandTransport.execute(port, addressParser, timeout)

            // The parser's results are read only after execute returns, once the query has
            // completed within the timeout.
            val macAddress = addressParser.getAddress(AddressType.MacAddress) ?: StarConnectionIdentifier.UNAVAILABLE_IDENTIFIER
            val bluetoothAddress = addressParser.getAddress(AddressType.BluetoothAddress) ?: StarConnectionIdentifier.UNAVAILABLE_IDENTIFIER
            val usbSerialNumber = addressParser.getAddress(AddressType.UsbSerialNumber) ?: StarConnectionIdentifier.UNAVAILABLE_IDENTIFIER
            return StarConnectionIdentifier().also {
                it.macAddress = macAddress
                it.bluetoothAddress = bluetoothAddress
                it.usbSerialNumber = usbSerialNumber
            }
        }

        /**
         * Matching is tried first on the specified identifier and then on the printer addresses.
         * The first matching entry is replaced by the new object as a whole. For example, an entry
         * with the same addresses but a different specified identifier is overwritten, which
         * renames it.
         */
        fun upsertIdentifier(identifier: StarConnectionIdentifier, context: Context) {
            val identifiers = loadIdentifiers(context).toMutableList()
            var found = false
            for (i in identifiers.indices) {
                if (identifier.equalsSpecifiedIdentifier(identifiers[i])) {
                    identifiers[i] = identifier
                    found = true
                    break
                }
            }
            if (!found) {
                for (i in identifiers.indices) {
                    if (identifier.equalsPrinter(identifiers[i])) {
                        identifiers[i] = identifier
                        found = true
                        break
                    }
                }
            }
            if (!found) {
                identifiers.add(identifier)
            }
            saveIdentifiers(identifiers, context)
        }

        /**
         * Uses the opposite order to upsertIdentifier: a printer address match wins over a
         * specified identifier match. Returns null when neither matches or the store is empty.
         */
        fun findIdentifier(identifier: StarConnectionIdentifier, context: Context): StarConnectionIdentifier? {
            var foundIdentifier: StarConnectionIdentifier? = null
            val identifiers = loadIdentifiers(context)
            for (fromStore in identifiers) {
                if (identifier.equalsPrinter(fromStore)) {
                    foundIdentifier = fromStore
                    break
                }
            }
            if (foundIdentifier != null) {
                return foundIdentifier
            }

            for (fromStore in identifiers) {
                if (identifier.equalsSpecifiedIdentifier(fromStore)) {
                    foundIdentifier = fromStore
                    break
                }
            }
            return foundIdentifier
        }
    }
}
