/*
 * Holds one versioned state of a recording session and refuses construction when its fields
 * disagree. The init block checks ids, version, schema, timestamp order and hash formats, then
 * ties fields to the state. Only CAPTURED may carry the original audio hash. A CAPTURED snapshot
 * must also carry a manifest hash equal to one recomputed from the snapshot itself. Only the two
 * recovery states carry a recovery target. The manifest hash folds in the consent hash and the
 * provenance-history hash, so changing chunks, consent or any provenance entry changes it.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

data class RecordingSessionSnapshot(
    val workspaceId: String,
    val meetingId: String,
    val sessionId: String,
    val state: RecordingState,
    val version: Long,
    val createdAtUtc: Instant,
    val updatedAtUtc: Instant,
    val consent: CaptureConsent,
    val provenance: CaptureProvenance,
    val inputProvenanceHistory: List<CaptureProvenance> = listOf(provenance),
    val chunks: List<ChunkCommit> = emptyList(),
    val recoverableFromState: RecordingState? = null,
    val lastReasonCode: CaptureReasonCode? = null,
    val chunkManifestSha256: String? = null,
    val originalAudioSha256: String? = null,
    val schemaVersion: Int = 1,
) {
    init {
        requirePortableId("workspace id", workspaceId)
        requireMeetingId(meetingId)
        requirePortableId("session id", sessionId)
        require(version >= 0L) { "version cannot be negative" }
        require(schemaVersion == 1) { "unsupported recording schema" }
        require(!updatedAtUtc.isBefore(createdAtUtc)) { "updated time cannot precede creation" }
        // The history defaults to listOf(provenance), so this only fails when a caller supplies a
        // history that starts with some other entry.
        require(inputProvenanceHistory.isNotEmpty() && inputProvenanceHistory.first() == provenance) {
            "input provenance history must begin with the original probed input"
        }
        chunkManifestSha256?.let { requireSha256("chunk manifest hash", it) }
        originalAudioSha256?.let { requireSha256("original audio hash", it) }
        if (state == RecordingState.CAPTURED) {
            require(chunkManifestSha256 != null && originalAudioSha256 != null) {
                "captured recording requires manifest and original audio hashes"
            }
            // Because copy also runs init, editing chunks, consent or provenance history on a
            // CAPTURED snapshot requires updating chunkManifestSha256 in the same copy, or
            // construction throws.
            require(chunkManifestSha256 == computedChunkManifestSha256()) {
                "captured recording manifest hash does not match its chunks"
            }
            require(lastReasonCode == null) { "captured recording cannot retain a failure reason" }
        } else {
            require(originalAudioSha256 == null) {
                "only a captured recording may retain original audio provenance"
            }
        }
        // A copy that moves out of a recovery state must clear recoverableFromState at the same
        // time, or init throws.
        if (state in setOf(RecordingState.FAILED_RECOVERABLE, RecordingState.RECOVERING)) {
            require(recoverableFromState != null) { "recoverable recording requires a target state" }
        } else {
            require(recoverableFromState == null) { "only a recoverable recording may retain a recovery target" }
        }
    }

    /**
     * Chunks are hashed in list order, so two chunks with sequences 1 and 2 feed 1, h1, 2, h2
     * after the provenance hash; swapping them gives a different result.
     */
    fun computedChunkManifestSha256(): String =
        CanonicalSha256.of(
            "ogin.mobile.chunk_manifest.v1",
            schemaVersion,
            workspaceId,
            meetingId,
            sessionId,
            consent.sha256,
            computedInputProvenanceSha256(),
            // Each chunk contributes its sequence followed by its metadata hash.
            *chunks.flatMap { chunk -> listOf(chunk.sequence, chunk.metadataSha256) }.toTypedArray(),
        )

    /**
     * A two-entry history feeds 1, p1, 2, p2 after the ids, so both order and length change the
     * hash.
     */
    fun computedInputProvenanceSha256(): String =
        CanonicalSha256.of(
            "ogin.mobile.input_provenance_history.v1",
            schemaVersion,
            workspaceId,
            meetingId,
            sessionId,
            // Entries are numbered from 1 in history order.
            *inputProvenanceHistory.flatMapIndexed { index, entry -> listOf(index + 1, entry.sha256) }
                .toTypedArray(),
        )
}
