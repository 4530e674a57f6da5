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
import java.time.Instant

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
