/*
 * Reads an object's non-static fields by reflection and returns them as a name-to-value map or as
 * a comma-separated debug string. It also converts between an Int and four little-endian bytes.
 * toDebugString passes each field value to formatValue, which recurses through formatMap and
 * formatCollection, so nested maps, arrays and collections render as bracketed lists. Every
 * function sits in the companion object and keeps no state.
 */
package com.starmicronics.stario10.util

import java.lang.reflect.Modifier

class ObjectDumper {

    companion object {

        fun toMap(instance: Any): Map<String, Any> {
            val map = mutableMapOf<String, Any>()
            // declaredFields covers only fields declared on the runtime class itself, not
            // inherited ones, and a field holding null gets no entry in the map.
            instance.javaClass.declaredFields.forEach {
                if (!Modifier.isStatic(it.modifiers)) {
                    it.isAccessible = true
                    it.get(instance)?.let { value -> map[it.name] = value }
                }
            }
            return map
        }

        fun toDebugString(instance: Any): String {
            val strBuilder = StringBuilder()
            instance.javaClass.declaredFields.forEach {
                if (!Modifier.isStatic(it.modifiers)) {
                    it.isAccessible = true
                    // A field whose read throws is dropped together with its separator, so the ",
                    // " joins stay even.
                    try {
                        val key = it.name
                        val value = it.get(instance)
                        // The separator goes only before the second and later entries, so fields
                        // a=1 and b=null give "a : 1, b : null", since null falls to the else
                        // branch.
                        if (strBuilder.isNotEmpty()) {
                            strBuilder.append(", ")
                        }
                        strBuilder.append("$key : ${formatValue(value)}")
                    } catch (_: Exception) {
                        // pass
                    }
                }
            }
            return strBuilder.toString()
        }

        fun formatValue(value: Any?): String {
            return try {
                // Primitive arrays are boxed to lists for formatCollection, and a Byte prints as
                // two uppercase hex digits, so a ByteArray of 10 and -1 renders "[0A, FF]"; any
                // exception yields "Unknown".
                when (value) {
                    is String -> {
                        value
                    }

                    is Byte -> {
                        "%02X".format(value)
                    }

                    is Map<*, *> -> {
                        formatMap(value)
                    }

                    is Array<*> -> {
                        formatCollection(value.toList())
                    }

                    is IntArray -> {
                        formatCollection(value.toList())
                    }

                    is DoubleArray -> {
                        formatCollection(value.toList())
                    }

                    is FloatArray -> {
                        formatCollection(value.toList())
                    }

                    is CharArray -> {
                        formatCollection(value.toList())
                    }

                    is BooleanArray -> {
                        formatCollection(value.toList())
                    }

                    is LongArray -> {
                        formatCollection(value.toList())
                    }

                    is ShortArray -> {
                        formatCollection(value.toList())
                    }

                    is ByteArray -> {
                        formatCollection(value.toList())
                    }

                    is Collection<*> -> {
                        formatCollection(value)
                    }

                    else -> {
                        value.toString()
                    }
                }
            } catch (_: Exception) {
                "Unknown"
            }
        }

        fun formatMap(map: Map<*, *>): String {
            val strBuilder = StringBuilder()
            strBuilder.append("[")
            map.entries.forEachIndexed { index, entry ->
                val key = entry.key
                val value = entry.value
                strBuilder.append("${formatValue(key)} : ${formatValue(value)}")
                // The last index gets no trailing separator, so a map of 1 to 2 renders "[1 : 2]".
                if (index != (map.size - 1)) {
                    strBuilder.append(", ")
                }
            }
            strBuilder.append("]")
            return strBuilder.toString()
        }

        fun formatCollection(values: Collection<*>): String {
            val strBuilder = StringBuilder()
            strBuilder.append("[")
            values.forEachIndexed { index, value ->
                strBuilder.append(formatValue(value))
                if (index != (values.size - 1)) {
                    strBuilder.append(", ")
                }
            }
            strBuilder.append("]")
            return strBuilder.toString()
        }

        fun intToBytes(value: Int): List<Byte> {
            // Negative input becomes 0, and bytes come out least significant first, so 258 gives
            // [2, 1, 0, 0].
            val intValue = if (value < 0) 0 else value
            return listOf(
                (intValue and 0xFF).toByte(),
                ((intValue shr 8) and 0xFF).toByte(),
                ((intValue shr 16) and 0xFF).toByte(),
                ((intValue shr 24) and 0xFF).toByte()
            )
        }

        fun bytesToInt(bytes: List<Byte>): Int {
            // Fewer than four bytes gives 0, and bytes past the fourth are ignored.
            if (bytes.size < 4) return 0
            // Masking with 0xFF reads each byte as 0 to 255, so [2, 1, 0, 0] gives 2 + 256 = 258;
            // a last byte of 0x80 or more wraps the sum to a negative Int.
            val value0 = bytes[0].toInt() and 0xFF
            val value1 = (bytes[1].toInt() and 0xFF) * 256
            val value2 = (bytes[2].toInt() and 0xFF) * 256 * 256
            val value3 = (bytes[3].toInt() and 0xFF) * 256 * 256 * 256
            return value0 + value1 + value2 + value3
        }
    }
}
