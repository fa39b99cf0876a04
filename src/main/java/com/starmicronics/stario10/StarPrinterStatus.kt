package com.starmicronics.stario10

import android.util.Log
import com.starmicronics.stario10.util.ObjectDumper

/**
 * The class of the status of the printer.
 */
class StarPrinterStatus {
    /**
     * You can find out that the printer has some issues or not.
     */
    var hasError: Boolean = true
        /**
         * Defaults to true, so a status that has not been filled in reports an error.
         */
        internal set

    /**
     * You can find out that the cover of the printer whether open or close.
     */
    var coverOpen: Boolean = false
        internal set

    /**
     * You can find out that the drawer of the printer whether open or close.
     */
    var drawerOpenCloseSignal: Boolean = false
        internal set

    /**
     * You can find out that the roll paper of the printer is empty or not.
     */
    var paperEmpty: Boolean = false
        internal set

    /**
     * You can find out that the roll paper of the printer is near-empty or not.
     */
    var paperNearEmpty: Boolean = false
        internal set

    /**
     * detail returns this same instance, not a copy.
     */
    internal val detailInternal = StarPrinterStatusDetailInternal()

    /**
     * The detail value of this [StarPrinterStatus].
     */
    val detail: StarPrinterStatusDetail
        get() = detailInternal

    @Suppress("unused", "PropertyName")
    val reserved: Map<String, Any>
        get() {
            // Logs on every read. toString leaves reserved out, so printing a status does not log.
            Log.w("StarPrinterStatus", "Reserved parameter.")

            val result = mutableMapOf<String, Any>()

            // Only the detail fields go into this map. The flags above are not included.
            result.putAll(ObjectDumper.toMap(detailInternal))

            return result
        }

    override fun toString(): String {
        return "hasError : " + hasError +
                ", coverOpen : " + coverOpen +
                ", drawerOpenCloseSignal : " + drawerOpenCloseSignal +
                ", paperEmpty : " + paperEmpty +
                ", paperNearEmpty : " + paperNearEmpty
    }
}
