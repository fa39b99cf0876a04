/*
 * Holds the fixed message texts the library passes into its exceptions, such as IN_USE, which
 * PortRegistry gives to StarIO10InUseException. Each is a const val on the companion object, so
 * callers read them without an instance and the compiler inlines the text at each use site.
 */
package com.starmicronics.stario10

/**
 * Has no instance members and is used only through its companion. Creating an instance serves no
 * purpose.
 */
class ErrorMessages {
    /**
     * Because these are compile-time constants copied into callers, editing a message only affects
     * code in other modules after that code is recompiled.
     */
    companion object {
        const val INTERFACE_NOT_SUPPORTED: String = "Not supported interface."
        const val JSON_FORMAT_ERROR: String = "JSON format error."
        const val CONFIG_FORMAT_ERROR: String = "Star Configuration format error."
        const val CONFIG_PARAMETER_ERROR: String = "Star Configuration parameter error."
        const val CONFIG_FILE_ERROR: String = "Star Configuration specified file error."
        const val UNKNOWN_ERROR: String = "Unknown error."

        const val SPOOLER_DISABLED: String = "Spooler is disabled."
        const val SPOOLER_BUFFER_FULL: String = "Spooler buffer is not enough."
        const val JOB_ID_NOT_FOUND: String = "Specified JobID does not exist."
        /**
         * Shares no text with the other entries, so it can be matched exactly when telling a range
         * failure apart from other failures.
         */
        const val ARGUMENT_OUT_OF_RANGE: String = "Specified argument value is out of specification."
        const val INVALID_PASSWORD: String = "Invalid password."
        const val PASSWORD_CHANGE_REQUIRED: String = "Need to change password."

        const val ALREADY_OPENED: String = "Already Opened."
        const val OPEN_FAILED: String = "Open failed."
        /**
         * PortRegistry.openPort throws this when the port is already connected, or when the
         * registry lock isn't obtained before the timeout.
         */
        const val IN_USE: String = "The device is in use by another process."
        const val BLUETOOTH_UNAVAILABLE: String = "Bluetooth unavailable."
        const val DEVICE_NOT_FOUND: String = "Device not found."
        /**
         * Longer form of DEVICE_NOT_FOUND that adds recovery steps. Both strings start with the
         * same words, so a prefix match cannot tell them apart.
         */
        const val DEVICE_NOT_FOUND_DETAILED: String = "Device not found. Connect the USB cable or turn on the device (if the StarPrinter instance has been opened, call the closeAsync method first), and try again."
        const val NETWORK_UNAVAILABLE: String = "Network unavailable."
        const val USB_UNAVAILABLE: String = "USB unavailable."
        /**
         * Differs from IN_USE, whose text refers to another process rather than another host.
         */
        const val IN_USE_BY_HOST: String = "The device is in use by another host."

        const val BAD_RESPONSE: String = "Bad response from device."
        const val REQUEST_TIMED_OUT: String = "Request timed out."
        const val NOT_OPENED: String = "Not opened."
        const val DEVICE_ERROR: String = "Device has error."
        const val PAPER_HOLD: String = "Printer is holding paper."
        const val INITIALIZE_FAILED: String = "Initialize failed."

        const val PRINT_TIMED_OUT: String = "Print timed out."
        const val LIBRARY_LOAD_FAILED: String = "Load library failed."
        const val WRITE_FAILED: String = "Write failed."
        const val READ_FAILED: String = "Read failed."
        const val CLOSE_FAILED: String = "Close failed."
        const val ALREADY_STARTED: String = "Already started."
        const val DEVICE_IO_CONTROL_FAILED: String = "Device IO Control failed."
        const val INVALID_IDENTIFIER: String = "Invalid identifier."
        const val INTERFACE_NOT_SPECIFIED: String = "Interface is not specified."

        const val MODEL_NOT_SUPPORTED: String = "Not supported model."
    }
}
