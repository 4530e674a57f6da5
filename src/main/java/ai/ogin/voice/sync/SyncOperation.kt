/*
 * Models one versioned change to a synced entity as an immutable value whose hashes are derived
 * from its fields. Instances come only through the companion. create builds a new operation from
 * an Instant and a revision hash. decodeEnvelope parses a JSON envelope and passes its fields to
 * restore, which rebuilds the value and rejects it unless the stored tombstone flag and hashes
 * equal the recomputed ones. On every path, the init block checks identifiers, versions,
 * timestamp, payload form and tombstone kind.
 */
package ai.ogin.voice.sync

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale

@ConsistentCopyVisibility
data class SyncOperation private constructor(
    val operationId: String,
    val originWorkspaceId: String,
    val originDeviceId: String,
    val deviceSequence: Long,
    val entityKind: SyncEntityKind,
    val entityId: String,
    val baseVersion: Long,
    val resultVersion: Long,
    val occurredAtUtc: String,
    val payloadCanonicalJson: String?,
    val schemaVersion: Int = 1,
    val kind: String = "ogin_sync_operation"
) {
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these derived
     * values are computed before the validation below runs.
     */
    val tombstone: Boolean = payloadCanonicalJson == null
    /**
     * A tombstone has no payload, so the literal text null is hashed and every operation still has
     * a payload hash.
     */
    val payloadSha256: String = sha256(payloadCanonicalJson ?: "null")
    val entityRevisionSha256: String? = payloadCanonicalJson?.let {
        revisionReferenceSha256(it, entityKind)
    }
    /**
     * The digest covers every field in this fixed order, and the payload enters only through its
     * hash. Reordering or adding inputs changes every digest, and restore would then reject
     * envelopes encoded earlier.
     */
    val operationSha256: String = operationDigest(
        schemaVersion.toString(), kind, operationId, originWorkspaceId, originDeviceId,
        deviceSequence.toString(), entityKind.wireValue, entityId,
        baseVersion.toString(), resultVersion.toString(), occurredAtUtc,
        tombstone.toString(), payloadSha256
    )

    init {
        require(schemaVersion == 1) { "unsupported sync schema" }
        require(kind == "ogin_sync_operation") { "unsupported sync operation kind" }
        requireCanonicalUuid7("operation id", operationId)
        requireCanonicalUuid7("origin workspace id", originWorkspaceId)
        requireCanonicalUuid7("origin device id", originDeviceId)
        requireCanonicalUuid7("entity id", entityId)
        require(deviceSequence >= 1) { "device sequence must be positive" }
        require(baseVersion >= 0) { "base version cannot be negative" }
        // The MAX_VALUE check comes first so that baseVersion + 1 cannot overflow. For example,
        // base version 4 requires result version 5.
        require(baseVersion != Long.MAX_VALUE && resultVersion == baseVersion + 1) {
            "result version must advance base version by exactly one"
        }
        // This call is made only for its check, and its parsed value is discarded.
        parseCanonicalTimestamp(occurredAtUtc)
        payloadCanonicalJson?.let {
            // The payload must equal its own canonical form exactly, so its hash can be reproduced
            // from the text.
            require(CanonicalSyncJson.canonicalizeObject(it) == it) {
                "sync payload must already be canonical JSON"
            }
            // Validates the payload against the rules of its entity kind.
            revisionReferenceSha256(it, entityKind)
        }
        require((entityKind == SyncEntityKind.MEETING_TOMBSTONE) == tombstone) {
            "meeting tombstone kind must be used if and only if payload is null"
        }
    }

    companion object {
        fun create(
            operationId: String,
            originWorkspaceId: String,
            originDeviceId: String,
            deviceSequence: Long,
            entityKind: SyncEntityKind,
            entityId: String,
            baseVersion: Long,
            occurredAtUtc: Instant,
            entityRevisionSha256: String?
        ): SyncOperation {
            // Instant keeps nanoseconds. A nano value of 123456000 passes and 123456789 fails, so
            // formatting the timestamp drops no digits.
            require(occurredAtUtc.nano % 1_000 == 0) {
                "sync timestamp must have microsecond precision"
            }
            // A tombstone gets a null payload. Every other kind gets a payload built from the kind
            // and the revision hash.
            val payload = if (entityKind == SyncEntityKind.MEETING_TOMBSTONE) {
                require(entityRevisionSha256 == null) {
                    "meeting tombstone must not reference an entity revision"
                }
                null
            } else {
                requireNotNull(entityRevisionSha256) {
                    "non-tombstone operation requires entity revision hash"
                }
                revisionReferencePayload(entityKind, entityRevisionSha256)
            }
            // Math.addExact throws ArithmeticException when baseVersion is Long.MAX_VALUE. The
            // payload is canonicalized here so that the identity check in init passes.
            return SyncOperation(
                operationId, originWorkspaceId, originDeviceId, deviceSequence,
                entityKind, entityId, baseVersion,
                Math.addExact(baseVersion, 1L),
                canonicalTimestampFormatter.format(occurredAtUtc),
                payload?.let(CanonicalSyncJson::canonicalizeObject)
            )
        }

        fun decodeEnvelope(encoded: String): SyncOperation {
            // The limit counts UTF-8 bytes, not characters, and is applied before parsing.
            require(encoded.toByteArray(StandardCharsets.UTF_8).size <= 16384) {
                "sync operation envelope is oversized"
            }
            val root = StrictJsonParser(encoded).parse() as? JsonValue.ObjectValue
                ?: throw IllegalArgumentException("sync operation envelope must be an object")
            // Set equality rejects both absent keys and unknown keys.
            require(root.members.keys == syncEnvelopeFields) {
                "sync operation envelope has missing or extra fields"
            }
            // The envelope's tombstone flag and hashes are not taken as given, because restore
            // recomputes and compares them.
            return restore(
                operationId = root.string("operation_id"),
                originWorkspaceId = root.string("origin_workspace_id"),
                originDeviceId = root.string("origin_device_id"),
                deviceSequence = root.long("device_sequence"),
                entityKind = root.string("entity_kind"),
                entityId = root.string("entity_id"),
                baseVersion = root.long("base_version"),
                resultVersion = root.long("result_version"),
                occurredAtUtc = root.string("occurred_at_utc"),
                tombstone = root.boolean("tombstone"),
                payloadCanonicalJson = root.nullableString("payload_json"),
                payloadSha256 = root.string("payload_sha256"),
                operationSha256 = root.string("operation_sha256"),
                schemaVersion = root.int("schema_version"),
                kind = root.string("kind")
            )
        }

        fun restore(
            operationId: String,
            originWorkspaceId: String,
            originDeviceId: String,
            deviceSequence: Long,
            entityKind: String,
            entityId: String,
            baseVersion: Long,
            resultVersion: Long,
            occurredAtUtc: String,
            tombstone: Boolean,
            payloadCanonicalJson: String?,
            payloadSha256: String,
            operationSha256: String,
            schemaVersion: Int = 1,
            kind: String = "ogin_sync_operation"
        ): SyncOperation {
            require(canonicalSha256Pattern.matches(payloadSha256)) {
                "payload hash must be lowercase SHA-256"
            }
            require(canonicalSha256Pattern.matches(operationSha256)) {
                "operation hash must be lowercase SHA-256"
            }
            // The constructor's checks run first, so malformed fields fail with their own messages
            // before any hash is compared.
            val restored = SyncOperation(
                operationId, originWorkspaceId, originDeviceId, deviceSequence,
                SyncEntityKind.fromWireValue(entityKind),
                entityId, baseVersion, resultVersion, occurredAtUtc, payloadCanonicalJson,
                schemaVersion, kind
            )
            require(restored.tombstone == tombstone) { "tombstone does not match payload presence" }
            require(restored.payloadSha256 == payloadSha256) { "sync payload hash mismatch" }
            // A match shows that the stored digest was computed over exactly these field values.
            require(restored.operationSha256 == operationSha256) { "sync operation hash mismatch" }
            return restored
        }
    }
}

/*
 * Validates and canonicalises the parts of a sync operation: it writes the two-key
 * revision-reference payload and later reads it back with checks, reads typed values from parsed
 * JSON objects, escapes strings, orders strings by code point, checks timestamps and UUIDv7
 * values, and produces lowercase SHA-256 hex. The typed getters use Map.getValue, so a missing key
 * throws NoSuchElementException; revisionReferenceSha256 checks the exact key set before reading.
 * Other rejections surface as IllegalArgumentException, either from require or by wrapping.
 */
/**
 * Fed into every operationDigest before the fields, so an operation digest covers different input
 * than sha256 of the same text.
 */
private const val SYNC_OPERATION_DIGEST_PREFIX = "ogin.sync.operation.v1\u0000"

const val SYNC_OPERATION_KIND = "ogin_sync_operation"
const val SYNC_OPERATION_SCHEMA_VERSION: Int = 1

const val MAX_SYNC_ENVELOPE_UTF8_BYTES: Int = 16_384
const val MAX_SYNC_PAYLOAD_UTF8_BYTES: Int = 65_536
const val MAX_SYNC_PAYLOAD_ITEMS: Int = 4_096
const val MAX_SYNC_PAYLOAD_NESTING: Int = 16
private const val MAX_SYNC_PAYLOAD_SOURCE_BYTES: Int = 384 * 1_024
private const val NULL_PAYLOAD = "null"

/**
 * Regex.matches needs the whole string to match: lowercase hex only, version digit 7 opening the
 * third group, and 8, 9, a or b opening the fourth.
 */
internal val canonicalUuid7Pattern = Regex(
    "[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
)
internal val canonicalSha256Pattern = Regex("[0-9a-f]{64}")
internal val syncEnvelopeFields = setOf(
    "schema_version",
    "kind",
    "operation_id",
    "origin_workspace_id",
    "origin_device_id",
    "device_sequence",
    "entity_kind",
    "entity_id",
    "base_version",
    "result_version",
    "occurred_at_utc",
    "tombstone",
    "payload_json",
    "payload_sha256",
    "operation_sha256",
)

private val syncRevisionReferenceFields = setOf("entity_kind", "entity_revision_sha256")

/**
 * Builds the payload by concatenation with no whitespace and keys in byte order, entity_kind
 * before entity_revision_sha256. The hash is first checked to be 64 lowercase hex characters, so
 * it needs no escaping.
 */
internal fun revisionReferencePayload(entityKind: SyncEntityKind, entityRevisionSha256: String): String {
    require(entityKind != SyncEntityKind.MEETING_TOMBSTONE) { "meeting tombstone must use a null payload" }
    require(canonicalSha256Pattern.matches(entityRevisionSha256)) {
        "entity revision hash must be lowercase SHA-256"
    }
    return "{\"entity_kind\":\"${entityKind.wireValue}\",\"entity_revision_sha256\":" +
        "\"$entityRevisionSha256\"}"
}

// Returns the referenced revision hash after validating the reference payload.
internal fun revisionReferenceSha256(payloadCanonicalJson: String, entityKind: SyncEntityKind): String {
    require(entityKind != SyncEntityKind.MEETING_TOMBSTONE) { "meeting tombstone must use a null payload" }
    // A payload that parses to anything but an object, such as an array or the null literal, fails
    // the safe cast and is rejected.
    val payload = StrictJsonParser(payloadCanonicalJson).parse() as? JsonValue.ObjectValue
        ?: throw IllegalArgumentException("sync revision reference must be an object")
    // Comparing the whole key set rejects both extra and missing keys, and guarantees that the
    // getValue lookups below find their keys.
    require(payload.members.keys == syncRevisionReferenceFields) {
        "sync payload must contain exactly entity_kind and entity_revision_sha256"
    }
    require(payload.string("entity_kind") == entityKind.wireValue) {
        "payload entity kind must match operation entity kind"
    }
    val revisionSha256 = payload.string("entity_revision_sha256")
    require(canonicalSha256Pattern.matches(revisionSha256)) {
        "entity revision hash must be lowercase SHA-256"
    }
    return revisionSha256
}

internal fun JsonValue.ObjectValue.string(key: String): String =
    (members.getValue(key) as? JsonValue.StringValue)?.value
        ?: throw IllegalArgumentException("sync operation $key must be a string")

/**
 * JSON null maps to Kotlin null, but an absent key still throws, so optional fields must be
 * present as null.
 */
internal fun JsonValue.ObjectValue.nullableString(key: String): String? =
    when (val value = members.getValue(key)) {
        JsonValue.NullValue -> null
        is JsonValue.StringValue -> value.value
        else -> throw IllegalArgumentException("sync operation $key must be a string or null")
    }

internal fun JsonValue.ObjectValue.long(key: String): Long =
    (members.getValue(key) as? JsonValue.IntegerValue)?.value
        ?: throw IllegalArgumentException("sync operation $key must be an integer")

internal fun JsonValue.ObjectValue.int(key: String): Int {
    val value = long(key)
    // The range check comes before toInt, which would keep only the low 32 bits: 2147483648 is
    // rejected instead of becoming -2147483648.
    require(value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
        "sync operation $key is outside int range"
    }
    return value.toInt()
}

internal fun JsonValue.ObjectValue.boolean(key: String): Boolean =
    (members.getValue(key) as? JsonValue.BooleanValue)?.value
        ?: throw IllegalArgumentException("sync operation $key must be a boolean")

internal fun appendJsonString(output: StringBuilder, value: String) {
    output.append('"')
    for (character in value) {
        when (character) {
            '"' -> output.append("\\\"")
            '\\' -> output.append("\\\\")
            '\b' -> output.append("\\b")
            '\u000C' -> output.append("\\f")
            '\n' -> output.append("\\n")
            '\r' -> output.append("\\r")
            '\t' -> output.append("\\t")
            else -> if (character.code < 0x20) {
                output.append("\\u").append(character.code.toString(16).padStart(4, '0'))
            } else {
                output.append(character)
            }
        }
    }
    output.append('"')
}

/**
 * Orders strings by Unicode code point, not by UTF-16 unit. U+FFFF therefore sorts before U+10000,
 * even though 0xFFFF is larger than the surrogate 0xD800 that starts U+10000.
 */
internal fun compareUnicode(left: String, right: String): Int {
    var leftIndex = 0
    var rightIndex = 0
    while (leftIndex < left.length && rightIndex < right.length) {
        val leftPoint = left.codePointAt(leftIndex)
        val rightPoint = right.codePointAt(rightIndex)
        if (leftPoint != rightPoint) return leftPoint.compareTo(rightPoint)
        leftIndex += Character.charCount(leftPoint)
        rightIndex += Character.charCount(rightPoint)
    }
    // Once one string is exhausted, the remaining lengths decide: a proper prefix sorts first, and
    // equal strings give 0.
    return (left.length - leftIndex).compareTo(right.length - rightIndex)
}

/**
 * Prints the date, T, the time to seconds, a decimal point with exactly six fraction digits, and
 * Z, always in UTC. For four-digit years that is 10 + 1 + 8 + 7 + 1 = 27 characters, the length
 * parseCanonicalTimestamp demands.
 */
internal val canonicalTimestampFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE)
    .appendLiteral('T')
    .appendPattern("HH:mm:ss")
    .appendFraction(ChronoField.NANO_OF_SECOND, 6, 6, true)
    .appendLiteral('Z')
    .toFormatter(Locale.ROOT)
    .withZone(ZoneOffset.UTC)

internal fun parseCanonicalTimestamp(value: String): Instant {
    require(value.length == 27 && value.endsWith('Z')) {
        "sync timestamp must be canonical UTC with six fractional digits"
    }
    // The first four characters are read as the year. Year 0000 fails here, and a non-numeric
    // prefix throws NumberFormatException, which is itself an IllegalArgumentException.
    require(value.substring(0, 4).toInt() in 1..9_999) {
        "sync timestamp year must be between 0001 and 9999"
    }
    val parsed = try {
        Instant.parse(value)
    } catch (error: RuntimeException) {
        throw IllegalArgumentException("invalid sync timestamp", error)
    }
    // Six-fraction formatting enforces the fixed width; modulo rejects finer sub-second precision.
    require(parsed.nano % 1_000 == 0 && canonicalTimestampFormatter.format(parsed) == value) {
        "sync timestamp must be canonical UTC with six fractional digits"
    }
    return parsed
}

internal fun requireCanonicalUuid7(label: String, value: String): String = value.also {
    require(canonicalUuid7Pattern.matches(it)) { "$label must be a canonical lowercase UUIDv7" }
}

internal fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(StandardCharsets.UTF_8))
        .toHex()

/**
 * Hashes the prefix, then each field as a 4-byte big-endian UTF-8 length followed by its bytes.
 * This keeps field boundaries unambiguous, so ("ab", "c") and ("a", "bc") hash differently, and
 * field order matters.
 */
internal fun operationDigest(vararg fields: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .apply { update(SYNC_OPERATION_DIGEST_PREFIX.toByteArray(StandardCharsets.UTF_8)) }
    fields.forEach { field ->
        val bytes = field.toByteArray(StandardCharsets.UTF_8)
        // For "é", which is two UTF-8 bytes, the four length bytes are 00 00 00 02. toByte keeps
        // only the low 8 bits of each shift.
        digest.update((bytes.size ushr 24).toByte())
        digest.update((bytes.size ushr 16).toByte())
        digest.update((bytes.size ushr 8).toByte())
        digest.update(bytes.size.toByte())
        digest.update(bytes)
    }
    return digest.digest().toHex()
}

private val HEX: CharArray = "0123456789abcdef".toCharArray()

/**
 * The mask after the shift removes sign extension: byte 0xA5 is -91 as an Int, shr 4 gives -6, and
 * masking with 0xf gives 10, the digit a.
 */
private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    "${HEX[(byte.toInt() shr 4) and 0xf]}${HEX[byte.toInt() and 0xf]}"
}
