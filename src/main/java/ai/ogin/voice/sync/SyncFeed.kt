/*
 * Holds the shared limits, patterns and strict field readers used to decode sync feed JSON. Each
 * reader takes a key from an object node, accepts only the one JsonValue subtype it expects and
 * throws IllegalArgumentException otherwise, so a decoder fails on the first mismatched field.
 * Callers compare an object's key set against the field sets here before reading.
 */
package ai.ogin.voice.sync

const val SYNC_CHANGE_BATCH_KIND = "ogin_sync_change_batch"
const val SYNC_CHANGE_BATCH_SCHEMA_VERSION = 1
const val MAX_SYNC_CHANGE_OPERATIONS = 100
const val MAX_SYNC_REVISION_CONTENTS = 100
const val MAX_SYNC_CURSOR_TOKEN_CHARS = 512
const val MAX_SYNC_CHANGE_BATCH_UTF8_BYTES = 2 * 1024 * 1024

/**
 * Accepts only lowercase hex with version digit 7 and variant digit 8, 9, a or b; matches needs
 * the whole string to fit.
 */
private val feedUuid7Pattern = Regex(
    "[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
)
internal val feedSha256Pattern = Regex("[0-9a-f]{64}")
internal val feedCursorPattern = Regex("[A-Za-z0-9_-]{1,512}")
internal val batchFields = setOf(
    "schema_version",
    "kind",
    "workspace_id",
    "cursor_before",
    "cursor_after",
    "has_more",
    "operations",
    "revisions",
)
internal val cursorFields = setOf("workspace_id", "token")
internal val revisionFields = setOf("revision_sha256", "content_json")

/**
 * getValue throws NoSuchElementException for an absent key, which is why key sets are checked
 * first.
 */
internal fun JsonValue.ObjectValue.feedString(key: String): String =
    (members.getValue(key) as? JsonValue.StringValue)?.value
        ?: throw IllegalArgumentException("sync feed field must be a string")

private fun JsonValue.ObjectValue.feedLong(key: String): Long =
    (members.getValue(key) as? JsonValue.IntegerValue)?.value
        ?: throw IllegalArgumentException("sync feed field must be an integer")

internal fun JsonValue.ObjectValue.feedInt(key: String): Int {
    val value = feedLong(key)
    // A JSON integer such as 2147483648 fits in a Long but fails here instead of wrapping.
    require(value in Int.MIN_VALUE..Int.MAX_VALUE) {
        "sync feed integer is outside int range"
    }
    return value.toInt()
}

internal fun JsonValue.ObjectValue.feedBoolean(key: String): Boolean =
    (members.getValue(key) as? JsonValue.BooleanValue)?.value
        ?: throw IllegalArgumentException("sync feed field must be a boolean")

internal fun JsonValue.ObjectValue.feedArray(key: String): JsonValue.ArrayValue =
    members.getValue(key) as? JsonValue.ArrayValue
        ?: throw IllegalArgumentException("sync feed field must be an array")

internal fun requireFeedUuid7(label: String, value: String): String {
    require(feedUuid7Pattern.matches(value)) { "$label must be a canonical lowercase UUIDv7" }
    return value
}

internal fun decodeMeetingMetadataRevision(
    revision: SyncRevisionContent,
): MeetingMetadataSyncRevision = MeetingMetadataSyncRevision.restore(
    canonicalJson = revision.contentCanonicalJson,
    revisionSha256 = revision.revisionSha256,
)
