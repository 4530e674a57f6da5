/*
 * Parses a single JSON document from a string by recursive descent, with a cursor index that every
 * helper reads and advances. parse hands off to parseValue, which picks a branch from the current
 * character, and containers call back into parseValue for their children. Container nesting is
 * capped at 16, and the total number of object members and array elements in the whole document is
 * capped at 4096. Numbers must be integers that fit in a Long. Because cursor and itemCount are
 * never reset, a second parse call on the same instance starts at the end of the input and fails.
 */
package ai.ogin.voice.sync

class StrictJsonParser(private val source: String) {
    /**
     * Index of the next unread character, shared by all methods.
     */
    private var cursor = 0
    /**
     * Running total for the whole document, not per container.
     */
    private var itemCount = 0

    fun parse(): JsonValue {
        skipWhitespace()
        val value = parseValue(depth = 0)
        skipWhitespace()
        // For example, "12x" stops parsing at 'x' with cursor 2 against length 3, so it is
        // rejected.
        require(cursor == source.length) { "unexpected trailing JSON content" }

        return value
    }

    /**
     * depth is that of the enclosing container and is raised by one here, so a top-level object
     * has depth 1 and the 17th nested container fails.
     */
    private fun parseValue(depth: Int): JsonValue {
        require(cursor < source.length) { "unexpected end of JSON" }
        return when (source[cursor]) {
            '{' -> parseObject(depth + 1)
            '[' -> parseArray(depth + 1)
            '"' -> JsonValue.StringValue(parseString())
            't' -> parseLiteral("true", JsonValue.BooleanValue(true))
            'f' -> parseLiteral("false", JsonValue.BooleanValue(false))
            'n' -> parseLiteral("null", JsonValue.NullValue)
            '-', in '0'..'9' -> parseInteger()
            else -> throw IllegalArgumentException("unsupported JSON value")
        }
    }

    private fun parseObject(depth: Int): JsonValue.ObjectValue {
        require(depth <= 16) { "sync payload nesting is too deep" }
        // Steps past the '{' that parseValue already matched.
        cursor += 1
        skipWhitespace()
        val members = LinkedHashMap<String, JsonValue>()
        // An empty object adds nothing to the item count.
        if (consume('}')) {
            return JsonValue.ObjectValue(members)
        }

        while (true) {
            require(peek() == '"') { "JSON object key must be a string" }
            val key = parseString()
            // Duplicates are rejected instead of overwritten, and LinkedHashMap keeps keys in
            // source order.
            require(key !in members) { "duplicate JSON object key" }

            skipWhitespace()
            require(consume(':')) { "JSON object key is missing a value" }
            skipWhitespace()
            // Counted before the value is parsed, so nested items also count toward the same cap.
            countItem()
            members[key] = parseValue(depth)

            skipWhitespace()
            if (consume('}')) {
                return JsonValue.ObjectValue(members)
            }

            // After a comma the loop expects another key, so a trailing comma such as {"a":1,}
            // fails the key check at the top.
            require(consume(',')) { "JSON object entries must be comma separated" }
            skipWhitespace()
        }
    }

    private fun parseArray(depth: Int): JsonValue.ArrayValue {
        require(depth <= 16) { "sync payload nesting is too deep" }
        cursor += 1
        skipWhitespace()
        val items = ArrayList<JsonValue>()
        if (consume(']')) {
            return JsonValue.ArrayValue(items)
        }

        while (true) {
            // "[1,2]" adds 2 to the count, and "[1,]" fails because parseValue rejects ']'.
            countItem()
            items += parseValue(depth)
            skipWhitespace()
            if (consume(']')) {
                return JsonValue.ArrayValue(items)
            }

            require(consume(',')) { "JSON array entries must be comma separated" }
            skipWhitespace()
        }
    }

    /**
     * Expects the cursor on the opening quote and leaves it just past the closing quote.
     */
    private fun parseString(): String {
        require(consume('"')) { "expected JSON string" }
        val output = StringBuilder()
        while (cursor < source.length) {
            val character = source[cursor++]
            when {
                character == '"' -> return output.toString()
                character == '\\' -> appendEscape(output)
                character.code < 0x20 -> throw IllegalArgumentException("unescaped JSON control character")
                // A raw surrogate pair is copied whole and a lone surrogate is rejected, so the
                // result holds only paired surrogates.
                character.isHighSurrogate() -> {
                    require(cursor < source.length && source[cursor].isLowSurrogate()) {
                        "unpaired high surrogate in JSON string"
                    }
                    output.append(character).append(source[cursor++])
                }

                character.isLowSurrogate() -> {
                    throw IllegalArgumentException("unpaired low surrogate in JSON string")
                }

                else -> output.append(character)
            }
        }

        throw IllegalArgumentException("unterminated JSON string")
    }

    /**
     * Runs with the backslash already consumed and the cursor on the escape letter.
     */
    private fun appendEscape(output: StringBuilder) {
        require(cursor < source.length) { "unterminated JSON escape" }
        when (val escaped = source[cursor++]) {
            '"', '\\', '/' -> output.append(escaped)
            'b' -> output.append('\b')
            'f' -> output.append('\u000C')
            'n' -> output.append('\n')
            'r' -> output.append('\r')
            't' -> output.append('\t')
            'u' -> {
                val first = parseHexCodeUnit()
                if (first.isHighSurrogate()) {
                    // A high surrogate escape must be followed directly by a low surrogate escape.
                    require(
                        cursor + 1 < source.length &&
                            source[cursor] == '\\' &&
                            source[cursor + 1] == 'u',
                    ) { "escaped high surrogate is not paired" }
                    cursor += 2
                    val second = parseHexCodeUnit()
                    require(second.isLowSurrogate()) { "escaped high surrogate is not paired" }
                    output.append(first).append(second)
                } else {
                    require(!first.isLowSurrogate()) { "escaped low surrogate is not paired" }
                    output.append(first)
                }
            }

            else -> throw IllegalArgumentException("unsupported JSON escape")
        }
    }

    /**
     * Reads exactly four hex digits in either case and returns a code unit from 0 to 0xFFFF.
     */
    private fun parseHexCodeUnit(): Char {
        require(cursor + 4 <= source.length) { "incomplete Unicode escape" }
        var value = 0
        repeat(4) {
            val digit = source[cursor++].digitToIntOrNull(16)
                ?: throw IllegalArgumentException("invalid Unicode escape")
            value = (value * 16) + digit
        }

        return value.toChar()
    }

    /**
     * Accepts an optional minus sign followed by either 0 or a digit 1 to 9 and more digits; a
     * fraction such as "1.5" stops at '.', and the caller then rejects it.
     */
    private fun parseInteger(): JsonValue.IntegerValue {
        val start = cursor
        if (source[cursor] == '-') {
            cursor += 1
            require(cursor < source.length) { "incomplete JSON integer" }
        }

        if (source[cursor] == '0') {
            cursor += 1
            // "01" is rejected, while "0" and "-0" are accepted.
            require(cursor == source.length || source[cursor] !in '0'..'9') {
                "JSON integer has a leading zero"
            }
        } else {
            require(source[cursor] in '1'..'9') { "invalid JSON integer" }
            while (cursor < source.length && source[cursor] in '0'..'9') {
                cursor += 1
            }
        }

        require(cursor >= source.length || source[cursor] !in charArrayOf()) {
            "sync payload numbers must be signed 64-bit integers"
        }
        // The substring includes the sign, so "-9223372036854775808" parses, but
        // "9223372036854775808" overflows and is rejected.
        return JsonValue.IntegerValue(
            source.substring(start, cursor).toLongOrNull()
                ?: throw IllegalArgumentException("sync payload integer is outside signed 64-bit range"),
        )
    }

    private fun <T : JsonValue> parseLiteral(encoded: String, value: T): T {
        // A truncated "tru" fails because the region runs past the end, while anything after a
        // full literal is left for the caller to check.
        require(source.regionMatches(cursor, encoded, 0, encoded.length)) { "invalid JSON literal" }
        cursor += encoded.length
        return value
    }

    private fun countItem() {
        itemCount += 1
        require(itemCount <= 4096) { "sync payload has too many items" }
    }

    private fun skipWhitespace() {
        while (cursor < source.length && source[cursor] in charArrayOf()) {
            cursor += 1
        }
    }

    /**
     * Returns null at end of input, so a truncated object fails the key check.
     */
    private fun peek(): Char? = source.getOrNull(cursor)

    /**
     * Advances only on a match and returns false at end of input.
     */
    private fun consume(expected: Char): Boolean {
        if (source.getOrNull(cursor) != expected) {
            return false
        }

        cursor += 1
        return true
    }
}
