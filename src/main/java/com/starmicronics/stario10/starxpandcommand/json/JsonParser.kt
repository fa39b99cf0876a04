package com.starmicronics.stario10.starxpandcommand.json

import java.util.regex.Pattern

/**
 * Reads back the line layout JsonWriter produces with the same codes: one pair or element per
 * line, with nested brackets opening at the end of a line and closing on their own line.
 */
class JsonParser(private val newLineCode: String = "\n", private val indentCode: String = "\t") {
    companion object {
        private const val PAIR_PATTERN = "^\"(.+)\" *: *(.+)"
    }

    private fun parseValue(json: String): Any {
        return when {
            // Both ends are tested because lines may carry a trailing comma. Anything else is true,
            // false or must parse as a Double, so null throws NumberFormatException.
            json.startsWith("{") || json.endsWith("}") -> parseObject(json)
            json.startsWith("[") || json.endsWith("]") -> parseArray(json)
            json.startsWith("\"") || json.endsWith("\"") -> parseString(json)
            else -> json.trim().removeSuffix(",").toBooleanStrictOrNull() ?: parseNumber(json)
        }
    }

    private fun parseObject(json: String): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val body = json.trim()
            .replace(indentCode, "")
            .removePrefix("{$newLineCode")
            .removeSuffix("$newLineCode}")

        // Segments come back in the order their opening brackets appear, nested ones included. Each
        // value that opens a bracket takes the next one in that order and passes over the segments
        // opened inside it.
        val innerArrays = splitTopLevel(body, '[', ']')
        var arrayIndex = 0

        val innerObjects = splitTopLevel(body, '{', '}')
        var objectIndex = 0

        val lines = body.split(newLineCode)
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()

            val pattern = Pattern.compile(PAIR_PATTERN)
            val matcher = pattern.matcher(line)
            // Lines that are not a "key": value pair, such as a lone closing bracket, are skipped.
            if (matcher.find()) {
                val key = matcher.group(1)
                var valueString = matcher.group(2)

                if (key != null && valueString != null) {

                    if (valueString.startsWith("[")) {
                        valueString = innerArrays[arrayIndex]
                        // Skips the segment's remaining lines. For example, [, 1, 2, ] is four
                        // lines, so i grows by 3 and the loop's i++ passes the closing line.
                        i += valueString.split(newLineCode).size - 1
                        arrayIndex += countOpeners(valueString, '[')
                        objectIndex += countOpeners(valueString, '{')
                    } else if (valueString.startsWith("{")) {
                        valueString = innerObjects[objectIndex]
                        i += valueString.split(newLineCode).size - 1
                        arrayIndex += countOpeners(valueString, '[')
                        objectIndex += countOpeners(valueString, '{')
                    }

                    map[key] = parseValue(valueString)
                }
            }

            i++
        }

        return map
    }

    private fun parseArray(json: String): List<Any> {
        val list = mutableListOf<Any>()
        val body = json.trim()
            .replace(indentCode, "")
            .removePrefix("[$newLineCode")
            .removeSuffix("$newLineCode]")
        // An empty array is written as [ and ] on two lines, so only its closer is left here.
        if (body == "]") return list

        val innerArrays = splitTopLevel(body, '[', ']')
        var arrayIndex = 0
        val innerObjects = splitTopLevel(body, '{', '}')
        var objectIndex = 0

        val lines = body.split(newLineCode)
        var i = 0
        while (i < lines.size) {
            var line = lines[i].trim()

            if (line.startsWith("[")) {
                line = innerArrays[arrayIndex]
                i += line.split(newLineCode).size - 1
                arrayIndex += countOpeners(line, '[')
                objectIndex += countOpeners(line, '{')
            } else if (line.startsWith("{")) {
                line = innerObjects[objectIndex]
                i += line.split(newLineCode).size - 1
                arrayIndex += countOpeners(line, '[')
                objectIndex += countOpeners(line, '{')
            }

            list.add(parseValue(line))

            i++
        }

        return list
    }

    private fun parseString(json: String): String {
        return json
            .trim()
            .removePrefix("\"")
            .removeSuffix(",")
            .removeSuffix("\"")
    }

    /**
     * Integers come back as Double too, so 12, gives 12.0.
     */
    private fun parseNumber(json: String): Double {
        return json
            .trim()
            .removeSuffix(",")
            .toDouble()
    }

    /**
     * Extracts the segments of a multi-line input that are enclosed by the given
     * prefix and suffix characters, taking nesting into account.
     *
     * @param input The input string to be searched.
     * @param prefix The character that opens a segment.
     * @param suffix The character that closes a segment.
     * @return The enclosed segments, each including its prefix and suffix.
     */
    private fun splitTopLevel(input: String, prefix: Char, suffix: Char): List<String> {
        var inputSnapshot = input
        val result = mutableListOf<String>()

        while (true) {
            var level = 0
            var underLevel = 0
            var overLevel = 0

            for (rawLine in inputSnapshot.split(newLineCode)) {
                val line = rawLine.trim()

                when {
                    // An opener counts only at the end of a line, and a closer only at the end of
                    // a line or before a comma.
                    line.endsWith(prefix) -> level++
                    line.endsWith(suffix) || line.endsWith("$suffix,") -> {
                        when (level) {
                            // A closer at depth 0 belongs to a segment taken in an earlier round.
                            // It is counted so that the right closer can be found by position.
                            0 -> overLevel++
                            else -> {
                                underLevel++
                                level--

                                if (level == 0) {
                                    // Scanning stops at the end of the first complete segment.
                                    break
                                }
                            }
                        }
                    }
                }
            }

            // When no closer is found at positive depth, no segment remains.
            if (underLevel == 0) {
                return result
            }

            // Only a closer that starts its line is counted, so a bracket inside a string is never
            // taken for one.
            var suffixIndex = inputSnapshot.indexOf("$newLineCode$suffix")
            // The segment ends at the (underLevel + overLevel)-th suffix. For example, once
            // [\n1\n], has been taken, the next round counts that ] as over and its own ] as
            // under, so the second ] is used.
            repeat(underLevel + overLevel - 1) {
                suffixIndex = inputSnapshot.indexOf("$newLineCode$suffix", suffixIndex + 1)
            }

            // Likewise only an opener that ends its line starts a segment.
            val prefixIndex = inputSnapshot.indexOf("$prefix$newLineCode")
            result.add(inputSnapshot.substring(prefixIndex, suffixIndex + newLineCode.length + 1))

            // Cutting just past the first opener makes the next round start from the following
            // opener, which may lie inside the segment just taken.
            inputSnapshot = inputSnapshot.substring(prefixIndex + 1, inputSnapshot.lastIndex + 1)

        }
    }

    // Counts the segments opened in the given text, by the rule splitTopLevel counts them with.
    private fun countOpeners(segment: String, prefix: Char): Int {
        return segment.split(newLineCode).count { it.trim().endsWith(prefix) }
    }

    fun parse(json: String): Any {
        return parseValue(json)
    }
}
