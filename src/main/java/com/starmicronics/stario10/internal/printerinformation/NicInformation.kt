/*
 * Holds printer network and device details as mutable, nullable properties that all default to
 * null, so an instance can start empty and be filled one field at a time. Equality, hashing and
 * copy come from the data class over every constructor property, while the text form is written
 * out by hand below.
 */
package com.starmicronics.stario10.internal.printerinformation

/**
 * All 28 properties are constructor vars, so equals and hashCode cover each one. Changing a field
 * after the object is stored as a hash key changes its hash. deviceStatus is compared element by
 * element as a List.
 */
internal data class NicInformation(
    var responseVersion: String? = null,
    var name: String? = null,
    var firmwareVersionMain: String? = null,
    var firmwareVersionBoot: String? = null,
    var pldRevision: String? = null,
    var ipVersion: Int? = null,
    var macAddress: String? = null,
    var ipAddress: String? = null,
    var ipAddressProtocol: String? = null,
    var subnetMask: String? = null,
    var gateway: String? = null,
    var configPrint: Boolean? = null,
    var configIPAddress: String? = null,
    var configSubnetMask: String? = null,
    var configGateway: String? = null,
    var dhcp: Boolean? = null,
    var rarp: Boolean? = null,
    var multiSession: Boolean? = null,
    var deviceManufacture: String? = null,
    var deviceCommandSet: String? = null,
    var deviceModel: String? = null,
    var deviceClass: String? = null,
    var hostName: String? = null,
    var usedPort: Int? = null,
    var usedIPAddress: String? = null,
    var deviceStatus: List<Byte>? = null,
    var nameDetail: String? = null,
    var productSerialNumber: String? = null
) {
    // Same layout as the generated data class string, but labelled StarNicInformation.
    override fun toString(): String {
        // The string is built by hand, so a new property appears here only if it is added to this
        // list. Unset fields print as null, and deviceStatus prints as signed bytes, for example
        // [-1, 0].
        return "StarNicInformation(" +
                "responseVersion=$responseVersion, " +
                "name=$name, " +
                "firmwareVersionMain=$firmwareVersionMain, " +
                "firmwareVersionBoot=$firmwareVersionBoot, " +
                "pldRevision=$pldRevision, " +
                "ipVersion=$ipVersion, " +
                "macAddress=$macAddress, " +
                "ipAddress=$ipAddress, " +
                "ipAddressProtocol=$ipAddressProtocol, " +
                "subnetMask=$subnetMask, " +
                "gateway=$gateway, " +
                "configPrint=$configPrint, " +
                "configIPAddress=$configIPAddress, " +
                "configSubnetMask=$configSubnetMask, " +
                "configGateway=$configGateway, " +
                "dhcp=$dhcp, " +
                "rarp=$rarp, " +
                "multiSession=$multiSession, " +
                "deviceManufacture=$deviceManufacture, " +
                "deviceCommandSet=$deviceCommandSet, " +
                "deviceModel=$deviceModel, " +
                "deviceClass=$deviceClass, " +
                "hostName=$hostName, " +
                "usedPort=$usedPort, " +
                "usedIPAddress=$usedIPAddress, " +
                "deviceStatus=$deviceStatus, " +
                "nameDetail=$nameDetail, " +
                "productSerialNumber=$productSerialNumber" +
                ")"
    }
}
