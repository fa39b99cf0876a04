/*
 * Mutable spool job options, whose toString lists the retry flag, timeout and note.
 */
package com.starmicronics.stario10

class StarSpoolJobSettings(
    var isRetryEnabled: Boolean,
    var timeout: Int,
    var note: String
) {
    override fun toString(): String {
        return "isRetryEnabled : $isRetryEnabled, timeout : $timeout, note : $note"
    }
}
