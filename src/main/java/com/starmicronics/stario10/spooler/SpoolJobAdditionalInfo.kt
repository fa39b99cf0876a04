/*
 * Holds seven string fields describing a spool job and converts them to and from a flat JSON
 * object. parse builds an instance with the default title and version and empty strings for the
 * rest, then overwrites each field whose key is present. toJson writes every field back under the
 * same keys that parse reads, so the two round-trip.
 */
package com.starmicronics.stario10.spooler

import com.starmicronics.stario10.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.starxpandcommand.json.JsonWriter

class SpoolJobAdditionalInfo(
    var title: String = "StarSpoolJobSettingsAdditionalInfo",
    var version: String = "1.0.0",
    var note: String,
    var appInfo: String,
    var hostModel: String,
    var hostOS: String,
    var hostIP: String) {

    companion object {
        fun parse(json: String): SpoolJobAdditionalInfo {
            val info = SpoolJobAdditionalInfo(
                note = "",
                appInfo = "",
                hostModel = "",
                hostOS = "",
                hostIP = "")
            // Any exception thrown while parsing is caught and dropped, so malformed JSON returns
            // the default instance instead of failing.
            try {
                val res = JsonParser().parse(json)
                // A top-level value that is not an object, such as an array, leaves every default
                // in place.
                if (res is Map<*, *>) {
                    res.forEach { (key, value) ->
                        if (value is String) {
                            // Keys are matched exactly and case-sensitively, so "host_os" would
                            // not set hostOS. Unknown keys are skipped, and so are values that are
                            // not strings, such as a numeric version.
                            when (key) {
                                "title" -> info.title = value
                                "version" -> info.version = value
                                "note" -> info.note = value
                                "app_info" -> info.appInfo = value
                                "host_model" -> info.hostModel = value
                                "host_OS" -> info.hostOS = value
                                "host_IP" -> info.hostIP = value
                                else -> {
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return info
        }
    }

    /**
     * Every field is always written, empty strings included, so parse of this output restores
     * the same seven values.
     */
    fun toJson(): String {
        // The keys here must stay identical to the ones matched in parse, or the round trip loses
        // fields.
        val data = mutableMapOf<String, String>()
        data["title"] = title
        data["version"] = version
        data["note"] = note
        data["app_info"] = appInfo
        data["host_model"] = hostModel
        data["host_OS"] = hostOS
        data["host_IP"] = hostIP
        return JsonWriter().toJson(data)
    }
}
