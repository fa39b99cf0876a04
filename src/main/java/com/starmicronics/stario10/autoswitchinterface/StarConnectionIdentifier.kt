package com.starmicronics.stario10.autoswitchinterface

import com.starmicronics.stario10.util.TextUtils

internal class StarConnectionIdentifier {
    var specifiedIdentifier: String? = null
        internal set
    var macAddress: String? = null
        internal set
    var bluetoothAddress: String? = null
        internal set
    var usbSerialNumber: String? = null
        internal set

    /**
     * Unify the format of the found information.
     */
    internal fun unifyFormat() {
        // Null addresses stay null, so allIdentifierSet and the matching rules behave the same
        // before and after formatting.
        this.macAddress = this.macAddress?.let { TextUtils.normalizeMacAddress(it) }
        this.bluetoothAddress = this.bluetoothAddress?.let { TextUtils.normalizeMacAddress(it) }
    }

    /**
     * Determine whether all identifiers are set.
     */
    internal fun allIdentifierSet(): Boolean {
        // True only when all four are non-null. A field holding UNAVAILABLE_IDENTIFIER still
        // counts as set.
        return this.specifiedIdentifier != null
            && this.macAddress != null
            && this.bluetoothAddress != null
            && this.usbSerialNumber != null
    }

    internal fun equalsSpecifiedIdentifier(information: StarConnectionIdentifier): Boolean {
        return isMatchingIdentifier(this.specifiedIdentifier, information.specifiedIdentifier)
    }

    /**
     * Matches if any one of MAC address, Bluetooth address or USB serial number agrees. Call
     * unifyFormat on both sides first, so that addresses written in different formats still
     * compare equal.
     */
    internal fun equalsPrinter(information: StarConnectionIdentifier): Boolean {
        return isMatchingIdentifier(this.macAddress, information.macAddress)
            || isMatchingIdentifier(this.bluetoothAddress, information.bluetoothAddress)
            || isMatchingIdentifier(this.usbSerialNumber, information.usbSerialNumber)
    }

    companion object {
        /**
         * If a device cannot obtain its unique identifier, the communication library will return "Unavailable__DefinedByStar".
         */
        const val UNAVAILABLE_IDENTIFIER = "Unavailable__DefinedByStar"

        /**
         * Two identifiers match only if both are non-null, equal, and not UNAVAILABLE_IDENTIFIER.
         * Every device without a readable identifier reports the same placeholder, so two such
         * devices would otherwise look like the same one.
         */
        private fun isMatchingIdentifier(identifier1: String?, identifier2: String?): Boolean {
            if (identifier1 == null || identifier2 == null) {
                return false
            }

            // UnavailableIdentifier is represented by "Unavailable__DefinedByStar".
            // Since all unavailable things include this string, string matching cannot be used for comparison.
            return identifier1 == identifier2
                && identifier1 != UNAVAILABLE_IDENTIFIER
                && identifier2 != UNAVAILABLE_IDENTIFIER
        }
    }
}
