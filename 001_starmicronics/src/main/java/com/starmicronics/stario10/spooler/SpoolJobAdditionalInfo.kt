package com.starmicronics.stario10.spooler

import com.starmicronics.stario10.starxpandcommand.json.JsonParser
import com.starmicronics.stario10.starxpandcommand.json.JsonWriter

class SpoolJobAdditionalInfo(
    var title: String = "StarSpoolJobSettingsAdditionalInfo",
    var version: String = "1.0.0",
    var note: String,
    var app_info: String,
    var host_model: String,
    var host_OS: String,
    var host_IP: String) {

    companion object {
        /**
         * Never throws: malformed JSON, a non-object root or non-string values leave the defaults,
         * empty strings and the preset title and version.
         */
        fun fromJson(json: String): SpoolJobAdditionalInfo {
            val info = SpoolJobAdditionalInfo(
                note = "",
                app_info = "",
                host_model = "",
                host_OS = "",
                host_IP = "")
            try {
                val res = JsonParser().parse(json)
                if (res is Map<*, *>) {
                    // Unknown keys are ignored, and a duplicate key keeps whatever value the
                    // parser's map ends up holding.
                    res.forEach { (key, value) ->
                        if (value is String) {
                            when (key) {
                                "title" -> info.title = value
                                "version" -> info.version = value
                                "note" -> info.note = value
                                "app_info" -> info.app_info = value
                                "host_model" -> info.host_model = value
                                "host_OS" -> info.host_OS = value
                                "host_IP" -> info.host_IP = value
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
     * Every field is always written, empty strings included, so fromJson of this output restores
     * the same seven values.
     */
    fun toJson(): String {
        val data = mutableMapOf<String, String>()
        data["title"] = title
        data["version"] = version
        data["note"] = note
        data["app_info"] = app_info
        data["host_model"] = host_model
        data["host_OS"] = host_OS
        data["host_IP"] = host_IP
        return JsonWriter().toJson(data)
    }
}
