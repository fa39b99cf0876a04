/*
 * Turns maps and collections into multi-line JSON text, laid out with the configured newline and
 * indent codes. toJson starts writeMap or writeCollection at indent 0. writeValue picks a writer
 * by each value's runtime type and recurses into nested maps, arrays and collections, quoting
 * strings and writing other values with toString.
 */
package com.starmicronics.stario10.starxpandcommand.json

class JsonWriter(private val newLineCode: String = "\n", private val indentCode: String = "\t") {
    private fun writeValue(value: Any, indent: Int): String {
        // Arrays of every primitive kind are turned into lists so they share writeCollection.
        return when (value) {
            is String -> quote(value)
            is Map<*, *> -> writeMap(value as Map<String, Any>, indent)
            is Array<*> -> writeCollection(value.toList(), indent)
            is IntArray -> writeCollection(value.toList(), indent)
            is DoubleArray -> writeCollection(value.toList(), indent)
            is FloatArray -> writeCollection(value.toList(), indent)
            is CharArray -> writeCollection(value.toList(), indent)
            is BooleanArray -> writeCollection(value.toList(), indent)
            is LongArray -> writeCollection(value.toList(), indent)
            is ShortArray -> writeCollection(value.toList(), indent)
            is ByteArray -> writeCollection(value.toList(), indent)
            is Collection<*> -> writeCollection(value, indent)
            else -> value.toString()
        }
    }

    private fun quote(value: String): String = "\"$value\""

    private fun writeMap(parameter: Map<String, Any>, indent: Int): String {
        val builder = StringBuilder()

        builder.append("{$newLineCode")

        parameter.entries.forEachIndexed { i, entry ->
            val key = entry.key
            val value = entry.value

            repeat(indent + 1) { builder.append(indentCode) }
            // The nested value gets indent + 1, so at indent 0 both this key line and a nested
            // map's closing brace carry one indent code.
            builder.append("\"$key\": ${writeValue(value, indent + 1)}")
            if (i != parameter.size - 1) builder.append(",")

            builder.append(newLineCode)
        }

        repeat(indent) { builder.append(indentCode) }
        builder.append("}")

        return builder.toString()
    }

    private fun writeCollection(values: Collection<*>, indent: Int): String {
        val builder = StringBuilder()

        builder.append("[$newLineCode")

        values.forEachIndexed { i, value ->
            if (value != null) {
                // Each element is written at indent 0, and each of its lines then gets indent + 1
                // indent codes. A one-key map in a top-level list therefore becomes a brace, a key
                // line and a brace, with one, two and one indent codes.
                val valueStr = writeValue(value, 0)

                valueStr.split(newLineCode).forEachIndexed { j, s ->
                    repeat(indent + 1) { builder.append(indentCode) }

                    builder.append(s)
                    if (j != valueStr.split(newLineCode).size - 1) builder.append(newLineCode)
                }
            }
            if (i != values.size - 1) builder.append(",")
            builder.append(newLineCode)
        }
        repeat(indent) { builder.append(indentCode) }
        builder.append("]")

        return builder.toString()
    }

    fun toJson(parameters: List<Map<String, Any>>): String {
        return writeCollection(parameters, 0)
    }

    fun toJson(parameter: Map<String, Any>): String {
        return writeMap(parameter, 0)
    }
}
