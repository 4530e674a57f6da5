/*
 * Builds and checks one immutable revision of a meeting's shared metadata, identified by a SHA-256
 * over a fixed JSON text. create encodes the fields and hashes them. restore parses stored text
 * back into fields and passes the stored digest through unchanged. Both paths end in init, which
 * re-derives the JSON and the digest from the fields and rejects any mismatch. Revisions form a
 * chain: version zero has no parent, and every later version names its parent's digest.
 */
package ai.ogin.voice.sync

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

data class MeetingMetadataSyncRevision private constructor(
    val workspaceId: String,
    val meetingId: String,
    val metadataVersion: Long,
    val baseRevisionSha256: String?,
    val title: String,
    val archived: Boolean,
    val canonicalJson: String,
    val revisionSha256: String,
) {
    /**
     * This runs on every construction, so no revision can exist whose JSON or digest disagrees
     * with its fields; restore relies on this to reject a wrong digest or altered field.
     */
    init {
        require(workspaceId.matches(canonicalUuid7Pattern))
        require(meetingId.matches(canonicalUuid7Pattern))
        require(metadataVersion >= 0)
        baseRevisionSha256?.let { require(it.matches(canonicalSha256Pattern)) }
        // Version 0 must have a null base and any higher version must have one, so version 3 with
        // a null base fails, and so does version 0 with a digest.
        require((metadataVersion == 0L) == (baseRevisionSha256 == null)) {
            "only metadata version zero may be parentless"
        }
        requireValidSharedTitle(title)
        // Re-encoding from the fields catches stored text that parses to the same values but
        // differs from what create would write.
        require(canonicalJson == encodeCanonicalJson(
            workspaceId,
            meetingId,
            metadataVersion,
            baseRevisionSha256,
            title,
            archived,
        ))
        // The supplied digest must equal the recomputed one by exact string equality, so restore
        // rejects any revisionSha256 that does not match the text.
        require(revisionSha256 == digest(canonicalJson))
    }

    companion object {
        /**
         * encodeCanonicalJson validates before the constructor runs, so bad input fails there;
         * init then repeats the checks against the derived values.
         */
        fun create(
            workspaceId: String,
            meetingId: String,
            metadataVersion: Long,
            baseRevisionSha256: String?,
            title: String,
            archived: Boolean,
        ): MeetingMetadataSyncRevision {
            val canonicalJson = encodeCanonicalJson(
                workspaceId,
                meetingId,
                metadataVersion,
                baseRevisionSha256,
                title,
                archived,
            )
            return MeetingMetadataSyncRevision(
                workspaceId = workspaceId,
                meetingId = meetingId,
                metadataVersion = metadataVersion,
                baseRevisionSha256 = baseRevisionSha256,
                title = title,
                archived = archived,
                canonicalJson = canonicalJson,
                revisionSha256 = digest(canonicalJson),
            )
        }

        /**
         * Only text already in canonical form is accepted. After that, the parse must yield an
         * object with exactly the expected keys, schema_version 1 and the expected kind before the
         * remaining fields reach the constructor.
         */
        fun restore(
            canonicalJson: String,
            revisionSha256: String,
        ): MeetingMetadataSyncRevision {
            require(CanonicalSyncJson.canonicalizeObject(canonicalJson) == canonicalJson) {
                "meeting metadata revision must be canonical JSON"
            }
            val root = StrictJsonParser(canonicalJson).parse() as? JsonValue.ObjectValue
                ?: throw IllegalArgumentException("meeting metadata revision must be an object")
            // Comparing whole key sets rejects extra and missing fields alike, so an object
            // lacking title fails here.
            require(root.members.keys == metadataRevisionFields) {
                "meeting metadata revision fields are not exact"
            }
            require(root.requiredInt("schema_version") == 1)
            require(root.requiredString("kind") == "meeting_metadata_revision")
            return MeetingMetadataSyncRevision(
                workspaceId = root.requiredString("workspace_id"),
                meetingId = root.requiredString("meeting_id"),
                metadataVersion = root.requiredLong("metadata_version"),
                baseRevisionSha256 = root.optionalString("base_revision_sha256"),
                title = root.requiredString("title"),
                archived = root.requiredBoolean("archived"),
                canonicalJson = canonicalJson,
                revisionSha256 = revisionSha256,
            )
        }

        /**
         * Keys are written by hand in alphabetical order. The ids go in without escaping, which
         * relies on the pattern checks just below having passed first.
         */
        private fun encodeCanonicalJson(
            workspaceId: String,
            meetingId: String,
            metadataVersion: Long,
            baseRevisionSha256: String?,
            title: String,
            archived: Boolean,
        ): String {
            require(workspaceId.matches(canonicalUuid7Pattern))
            require(meetingId.matches(canonicalUuid7Pattern))
            require(metadataVersion >= 0)
            baseRevisionSha256?.let { require(it.matches(canonicalSha256Pattern)) }
            require((metadataVersion == 0L) == (baseRevisionSha256 == null)) {
                "only metadata version zero may be parentless"
            }
            requireValidSharedTitle(title)
            // A version-zero revision with no parent writes a literal null for
            // base_revision_sha256.
            val base = baseRevisionSha256?.let { buildString { appendJsonString(this, it) } } ?: "null"
            return "{" +
                "\"archived\":$archived," +
                "\"base_revision_sha256\":$base," +
                "\"kind\":\"meeting_metadata_revision\"," +
                "\"meeting_id\":\"$meetingId\"," +
                "\"metadata_version\":$metadataVersion," +
                "\"schema_version\":1," +
                "\"title\":${buildString { appendJsonString(this, title) }}," +
                "\"workspace_id\":\"$workspaceId\"" +
                "}"
        }

        // SHA-256 over a NUL-terminated domain tag followed by the canonical JSON.
        private fun digest(canonicalJson: String): String {
            // The tag bytes and the JSON bytes are hashed as one buffer, so the same JSON hashed
            // under a different tag yields a different digest.
            val bytes = MessageDigest.getInstance("SHA-256").digest(
                "ogin.sync.meeting_metadata_revision.v1\u0000".toByteArray(StandardCharsets.UTF_8) +
                    canonicalJson.toByteArray(StandardCharsets.UTF_8),
            )
            return bytes.toLowerHex()
        }
    }
}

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
