/*
 * Decodes and validates one sync-feed change batch: a workspace's operations and the revision
 * content they point to, between two feed cursors. The companion decoder checks size, canonical
 * form, exact fields, schema version and kind before decoding cursors, operations and revisions.
 * It then calls the private constructor, whose init block enforces the batch-wide rules: one
 * workspace throughout, size caps, no duplicates, and a one-to-one match between revision content
 * and the operations that use it. Any failure reaches callers as one generic
 * IllegalArgumentException.
 */
package ai.ogin.voice.sync

import java.nio.charset.StandardCharsets
import java.util.Collections

/**
 * The constructor is private, so every instance passes through decodeCanonicalJson and then this
 * init block.
 */
class SyncChangeBatch private constructor(
    val workspaceId: String,
    val cursorBefore: SyncFeedCursor,
    val cursorAfter: SyncFeedCursor,
    val hasMore: Boolean,
    operations: List<SyncOperation>,
    revisions: List<SyncRevisionContent>,
    val schemaVersion: Int = 1,
    val kind: String = "ogin_sync_change_batch",
) {

    /**
     * The list is copied before it is wrapped, so later changes to the caller's list do not show
     * through this property.
     */
    val operations: List<SyncOperation> = Collections.unmodifiableList(operations.toList())

    val revisions: List<SyncRevisionContent> = Collections.unmodifiableList(revisions.toList())

    init {
        require(cursorBefore.workspaceId == workspaceId) { "cursor_before workspace mismatch" }
        require(cursorAfter.workspaceId == workspaceId) { "cursor_after workspace mismatch" }
        // The caps are inclusive: 100 operations pass and 101 fail.
        require(operations.size <= 100) { "too many sync operations" }
        require(revisions.size <= 100) { "too many sync revisions" }

        val operationIds = HashSet<String>()
        val operationDigests = HashSet<String>()
        // The key includes the nullable sequence as it stands, so two operations from the same
        // device that both carry a null sequence also count as duplicates.
        val deviceSequences = HashSet<Triple<String, String, Long?>>()
        operations.forEach { operation ->
            require(operation.originWorkspaceId == workspaceId) { "operation workspace mismatch" }
            require(operationIds.add(operation.operationId)) { "duplicate sync operation id" }
            require(operationDigests.add(operation.operationSha256)) { "duplicate sync operation digest" }
            require(deviceSequences.add(Triple(operation.originWorkspaceId, operation.originDeviceId, operation.deviceSequence))) {
                "duplicate origin-device sequence"
            }
        }
        val revisionsBySha = HashMap<String, SyncRevisionContent>()
        revisions.forEach { revision ->
            require(revisionsBySha.put(revision.revisionSha256, revision) == null) {
                "duplicate revision content"
            }
        }
        // Every non-tombstone operation must reference exactly one supplied revision, and every revision must be referenced.
        val referenced = HashSet<String>()
        // Tombstones are skipped and need no revision, but a non-tombstone with a null payload
        // fails at requireNotNull.
        operations
            .filterNot(SyncOperation::tombstone)
            .forEach { operation ->
                val payloadJson = requireNotNull(operation.payloadCanonicalJson)
                val payload = StrictJsonParser(payloadJson).parse() as? JsonValue.ObjectValue
                require(payload != null) { "operation revision reference must be an object" }
                val revisionSha = payload.feedString("entity_revision_sha256")
                val revision = revisionsBySha[revisionSha]
                require(revision != null) { "referenced revision content is missing" }
                // The entity kind is checked only after the revision is found, so a missing
                // revision is reported before an unsupported kind.
                require(operation.entityKind == SyncEntityKind.MEETING_METADATA) { "revision content kind is not supported by sync feed v1" }
                val metadata = decodeMeetingMetadataRevision(revision)
                require(metadata.workspaceId == workspaceId) { "revision content workspace does not match batch" }
                require(metadata.meetingId == operation.entityId) { "revision meeting does not match operation" }
                require(metadata.metadataVersion == operation.resultVersion) { "revision metadata version does not match operation" }
                referenced += revisionSha
            }
        // Two operations may share one revision: with revisions {a, b} and both operations
        // pointing at a, referenced is {a}, and the check fails because b is unused.
        require(referenced == revisionsBySha.keys) { "batch contains unreferenced revision content" }
    }

    override fun toString(): String =
        "SyncChangeBatch(" +
            "workspaceId=$workspaceId, cursorBefore=$cursorBefore, " +
            "cursorAfter=$cursorAfter, hasMore=$hasMore, " +
            "operations=${operations.size}, revisions=${revisions.size}" +
            ")"

    companion object {

        /**
         * Strictly decodes one canonical sync-feed batch.
         *
         * The batch kind and schema version are checked before full property
         * decoding. Every contained operation and revision is decoded, then
         * this class checks batch-level uniqueness, complete revision
         * reference closure, no extra revision content, and supported
         * entity/content pairings.
         *
         * @param encoded batch UTF-8 JSON no larger than 2 MiB.
         * @return a defensively detached, immutable batch.
         * @throws IllegalArgumentException when any syntax or invariant fails.
         */
        fun decodeCanonicalJson(encoded: String): SyncChangeBatch =
            try {
                // Every RuntimeException is caught here, including the specific require messages,
                // so callers only ever see this one generic message.
                decodeCanonicalJsonUnchecked(encoded)
            } catch (_: RuntimeException) {
                throw IllegalArgumentException("sync change batch failed validation")
            }

        private fun decodeCanonicalJsonUnchecked(encoded: String): SyncChangeBatch {
            // The limit counts UTF-8 bytes, not characters, so non-ASCII text uses up the 2 MiB
            // budget faster.
            require(encoded.toByteArray(StandardCharsets.UTF_8).size <= 2_097_152) {
                "sync change batch is oversized"
            }
            val root = StrictJsonParser(encoded).parse() as? JsonValue.ObjectValue
                ?: throw IllegalArgumentException("sync change batch must be an object")
            // The parsed tree is rendered again and compared with the input, so any text that
            // differs from that canonical rendering is rejected and each batch has one accepted
            // encoding.
            require(buildString { root.appendCanonical(this) } == encoded) { "sync change batch must be canonical JSON" }
            // The key set must equal batchFields exactly, so a missing field and an extra field
            // both fail.
            require(root.members.keys == batchFields) { "sync change batch fields are not strict" }

            // The version and kind are checked before any nested decoding, so an unsupported batch
            // fails early.
            val version = root.feedInt("schema_version")
            require(version == 1) { "unsupported sync change batch schema" }
            require(root.feedString("kind") == "ogin_sync_change_batch") { "unsupported sync change batch kind" }
            val workspaceId = requireFeedUuid7("sync change batch workspace", root.feedString("workspace_id"))
            val operations = root
                .feedArray("operations")
                .items
                .map { item ->
                    val operation = item as? JsonValue.ObjectValue
                        ?: throw IllegalArgumentException("sync operation must be an object")
                    // Each operation object is rendered back to canonical text because
                    // decodeEnvelope takes a string.
                    SyncOperation.decodeEnvelope(buildString { operation.appendCanonical(this) })
                }
            val revisions = root
                .feedArray("revisions")
                .items
                .map(SyncRevisionContent::decode)
            // The decoded parts go through the constructor, so the batch-level checks in init run
            // on every decoded batch.
            return SyncChangeBatch(
                workspaceId = workspaceId,
                cursorBefore = SyncFeedCursor.decode(root.members.getValue("cursor_before")),
                cursorAfter = SyncFeedCursor.decode(root.members.getValue("cursor_after")),
                hasMore = root.feedBoolean("has_more"),
                operations = operations,
                revisions = revisions,
                schemaVersion = version,
                kind = "ogin_sync_change_batch",
            )
        }
    }
}
