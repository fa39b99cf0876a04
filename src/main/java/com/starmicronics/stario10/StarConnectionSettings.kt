/*
 * Describes a connection target by interface type, identifier and auto-switch flag; all three
 * mutable fields drive equality, hashing and the text form, so two settings match only when all
 * three match.
 */
package com.starmicronics.stario10

data class StarConnectionSettings(
        var interfaceType: InterfaceType,
        var identifier: String = DEFAULT_IDENTIFIER,
        var autoSwitchInterface: Boolean = false
) {
    override fun toString(): String {
        return "interfaceType : $interfaceType, identifier : $identifier, autoSwitchInterface : $autoSwitchInterface"
    }

    override fun hashCode(): Int {
        // Folds the fields with multiplier 31 and the flag as 1 or 0, so equal settings hash
        // alike; changing a field later changes the hash.
        var result = interfaceType.hashCode()
        result = 31 * result + identifier.hashCode()
        result = 31 * result + (if (autoSwitchInterface) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StarConnectionSettings) return false

        if (interfaceType != other.interfaceType) return false
        if (identifier != other.identifier) return false
        if (autoSwitchInterface != other.autoSwitchInterface) return false

        return true
    }
    companion object {
        const val DEFAULT_IDENTIFIER = "FirstFoundDevice__DefinedByStar"
    }
}
