package ai.ogin.voice.sync

private const val MEETING_METADATA_REVISION_KIND = "meeting_metadata_revision"

private const val MEETING_METADATA_REVISION_SCHEMA_VERSION = 1

private const val MEETING_METADATA_REVISION_DIGEST_PREFIX = ""

internal val metadataUuid7Pattern = Regex("")

internal val metadataSha256Pattern = Regex("")

internal val metadataRevisionFields: Set<String> = setOf(
    "archived",
    "base_revision_sha256",
    "kind",
    "meeting_id",
    "metadata_version",
    "schema_version",
    "title",
    "workspace_id",
)

// Code points treated as blank when deciding whether a shared title has visible content.
private val SHARED_TITLE_BLANK_CODE_POINTS: Set<Int> = setOf(
    9,
    10,
    11,
    12,
    13,
    28,
    29,
    30,
    31,
    32,
    133,
    160,
    5760,
    6158,
    8192,
    8193,
    8194,
    8195,
    8196,
    8197,
    8198,
    8199,
    8200,
    8201,
    8202,
    8232,
    8233,
    8239,
    8287,
    12288,
)

fun requireValidSharedTitle(title: String) {
    require(title.isNotEmpty() && title.length <= 120) {
        "metadata title must contain 1..120 UTF-16 code units"
    }
    require(title.any { character -> character.code !in SHARED_TITLE_BLANK_CODE_POINTS }) {
        "metadata title must contain a non-blank shared code point"
    }

    var index = 0
    while (index < title.length) {
        val character = title[index]
        when {
            character.code < 0x20 || character.code == 0x7f -> {
                throw IllegalArgumentException("metadata title contains an ASCII control")
            }

            character.isHighSurrogate() -> {
                require(index + 1 < title.length && title[index + 1].isLowSurrogate()) {
                    "metadata title contains an unpaired surrogate"
                }
                index += 2
            }

            character.isLowSurrogate() -> {
                throw IllegalArgumentException("metadata title contains an unpaired surrogate")
            }

            else -> index += 1
        }
    }
}

internal fun ByteArray.toLowerHex(): String {
    val alphabet = "0123456789abcdef"
    val output = StringBuilder(size * 2)
    for (byte in this) {
        val value = byte.toInt() and 0xff
        output.append(alphabet[value ushr 4])
        output.append(alphabet[value and 0x0f])
    }

    return output.toString()
}

internal fun quotedJsonString(value: String): String {
    val output = StringBuilder()
    output.append('"')
    value.forEach { character ->
        when (character) {
            '\\' -> output.append("\\\\")
            '"' -> output.append("\\\"")
            '\b' -> output.append("")
            '\u000C' -> output.append("")
            '\n' -> output.append("")
            '\r' -> output.append("")
            '\t' -> output.append("")
            else -> {
                if (character.code < 0x20) {
                    output.append("")
                    output.append(character.code.toString(16).padStart(4, '0'))
                } else {
                    output.append(character)
                }
            }
        }
    }
    output.append('"')

    return output.toString()
}

internal fun JsonValue.ObjectValue.requiredString(key: String): String =
    (members.getValue(key) as? JsonValue.StringValue)?.value
        ?: throw IllegalArgumentException("meeting metadata revision $key must be a string")

internal fun JsonValue.ObjectValue.optionalString(key: String): String? =
    when (val value = members.getValue(key)) {
        JsonValue.NullValue -> null
        is JsonValue.StringValue -> value.value
        else -> throw IllegalArgumentException("meeting metadata revision $key must be a string or null")
    }

internal fun JsonValue.ObjectValue.requiredLong(key: String): Long =
    (members.getValue(key) as? JsonValue.IntegerValue)?.value
        ?: throw IllegalArgumentException("meeting metadata revision $key must be an integer")

internal fun JsonValue.ObjectValue.requiredInt(key: String): Int {
    val value = requiredLong(key)
    require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())

    return value.toInt()
}

internal fun JsonValue.ObjectValue.requiredBoolean(key: String): Boolean =
    (members.getValue(key) as? JsonValue.BooleanValue)?.value
        ?: throw IllegalArgumentException("meeting metadata revision $key must be a boolean")
