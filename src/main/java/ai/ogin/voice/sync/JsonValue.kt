/*
 * Models a JSON tree whose nodes write themselves into one shared StringBuilder with no
 * whitespace. Arrays and objects recurse into their children. Objects write members sorted by key,
 * so equal maps give the same text whatever their insertion order.
 */
package ai.ogin.voice.sync

sealed interface JsonValue {
    fun appendCanonical(output: StringBuilder)

    data class StringValue(val value: String) : JsonValue {
        override fun appendCanonical(output: StringBuilder) {
            appendJsonString(output, value)
        }
    }

    data class IntegerValue(val value: Long) : JsonValue {
        override fun appendCanonical(output: StringBuilder) {
            // A Long prints as plain decimal digits with an optional minus sign, so no fraction or
            // exponent ever appears; for example -7 is written as -7.
            output.append(value)
        }
    }

    data class BooleanValue(val value: Boolean) : JsonValue {
        override fun appendCanonical(output: StringBuilder) {
            output.append(value)
        }
    }

    data object NullValue : JsonValue {
        override fun appendCanonical(output: StringBuilder) {
            output.append("null")
        }
    }

    data class ArrayValue(val items: List<JsonValue>) : JsonValue {
        override fun appendCanonical(output: StringBuilder) {
            output.append('[')
            // The comma goes before every item except the first, so two items give [a,b] with no
            // trailing comma, and an empty list gives [].
            items.forEachIndexed { index, value ->
                if (index > 0) output.append(',')
                value.appendCanonical(output)
            }
            output.append(']')
        }
    }

    data class ObjectValue(val members: Map<String, JsonValue>) : JsonValue {
        override fun appendCanonical(output: StringBuilder) {
            output.append('{')
            // Keys are sorted with compareUnicode before writing, so maps built as b then a, or as
            // a then b, serialize identically; an empty map gives {}.
            members.entries
                .sortedWith { left, right -> compareUnicode(left.key, right.key) }
                .forEachIndexed { index, entry ->
                    if (index > 0) output.append(',')
                    appendJsonString(output, entry.key)
                    output.append(':')
                    entry.value.appendCanonical(output)
                }
            output.append('}')
        }
    }
}
