/*
 * Validates and builds the persisted record for one handoff chunk queued for transfer to a desktop
 * device. The init block rejects any mix of identifiers, timestamps, lease and success fields that
 * breaks the queue's rules, so every instance that exists is consistent. fromManifest creates new
 * items: it checks that the chunk belongs to the manifest, derives a deterministic idempotency
 * key, and starts the item as QUEUED at version 0.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

/** Durable identity-bearing unit for one verified desktop handoff chunk. */
data class TransferQueueItem(
    val idempotencyKey: String,
    val workspaceId: String,
    val meetingId: String,
    val sessionId: String,
    val targetDeviceIdSha256: String,
    val handoffManifestSha256: String,
    val chunk: HandoffChunk,
    val state: TransferState,
    val version: Long,
    val attemptCount: Int,
    val createdAtUtc: Instant,
    val updatedAtUtc: Instant,
    val nextAttemptAtUtc: Instant,
    val leaseUntilUtc: Instant? = null,
    val remoteArtifactId: String? = null,
    val verifiedRemoteSha256: String? = null,
    val lastFailureCode: TransferFailureCode? = null,
    val schemaVersion: Int = 1,
) {
    init {
        requireSha256("idempotency key", idempotencyKey)
        requirePortableId("workspace id", workspaceId)
        requireMeetingId(meetingId)
        requirePortableId("session id", sessionId)
        requireSha256("target device id hash", targetDeviceIdSha256)
        requireSha256("handoff manifest hash", handoffManifestSha256)
        require(version >= 0) { "queue item version cannot be negative" }
        require(attemptCount >= 0) { "attempt count cannot be negative" }
        require(schemaVersion == 1) { "unsupported transfer queue schema" }
        // Equal timestamps pass, which is what fromManifest produces.
        require(!updatedAtUtc.isBefore(createdAtUtc)) { "queue update predates creation" }
        remoteArtifactId?.let { requirePortableId("remote artifact id", it) }
        verifiedRemoteSha256?.let { requireSha256("verified remote hash", it) }
        // A lease is present exactly while the state is IN_FLIGHT, so any move to another state
        // must also clear leaseUntilUtc.
        if (state == TransferState.IN_FLIGHT) {
            requireNotNull(leaseUntilUtc) { "in-flight transfer requires a lease" }
        } else {
            require(leaseUntilUtc == null) { "only an in-flight transfer may retain a lease" }
        }
        if (state == TransferState.SUCCEEDED) {
            // Success requires a remote artifact id and a verified remote hash equal to the
            // chunk's own hash.
            require(remoteArtifactId != null && verifiedRemoteSha256 == chunk.sha256) {
                "successful transfer must retain matching remote provenance"
            }
            require(lastFailureCode == null) { "successful transfer cannot retain a failure" }
        }
    }

    companion object {
        fun fromManifest(
            manifest: DesktopHandoffManifest,
            chunk: HandoffChunk,
            createdAtUtc: Instant,
        ): TransferQueueItem {
            require(chunk in manifest.chunks) { "chunk does not belong to the handoff manifest" }
            // The key covers a domain label, a constant 1, the manifest's identity fields, and the
            // chunk's sequence and hash. The manifest's own sha256 is not included, so the same
            // chunk queued for the same target always yields the same key.
            val key = CanonicalSha256.of(
                "ogin.mobile.transfer_idempotency.v1",
                1,
                manifest.workspaceId,
                manifest.meetingId,
                manifest.sessionId,
                manifest.targetDeviceIdSha256,
                chunk.sequence,
                chunk.sha256,
            )
            // New items have no attempts and share one timestamp, so they are due immediately.
            return TransferQueueItem(
                idempotencyKey = key,
                workspaceId = manifest.workspaceId,
                meetingId = manifest.meetingId,
                sessionId = manifest.sessionId,
                targetDeviceIdSha256 = manifest.targetDeviceIdSha256,
                handoffManifestSha256 = manifest.sha256,
                chunk = chunk,
                state = TransferState.QUEUED,
                version = 0,
                attemptCount = 0,
                createdAtUtc = createdAtUtc,
                updatedAtUtc = createdAtUtc,
                nextAttemptAtUtc = createdAtUtc,
            )
        }
    }
}
