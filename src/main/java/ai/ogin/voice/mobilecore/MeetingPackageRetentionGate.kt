/*
 * Decides whether a finalized recording's local chunks may be cleaned up after handoff to a
 * desktop target. evaluate runs four gates in order. The recording must be captured and sealed,
 * and the handoff manifest must match it field by field and chunk by chunk. Every manifest chunk
 * must have exactly one succeeded, remotely verified transfer, and a receipt must confirm the same
 * digests. The first failing gate returns Retain with a reason string, and the object keeps no
 * state between calls.
 */
package ai.ogin.voice.mobilecore

object MeetingPackageRetentionGate {
    fun evaluate(
        recording: RecordingSessionSnapshot,
        manifest: DesktopHandoffManifest,
        transfers: List<TransferQueueItem>,
        receipt: MeetingPackageReceipt?
    ): LocalChunkRetentionDecision {
        // A missing audio digest, a missing chunk manifest digest or any state other than CAPTURED
        // all report the same recording_not_finalized reason.
        val originalDigest = recording.originalAudioSha256
            ?: return LocalChunkRetentionDecision.Retain("recording_not_finalized")
        val chunkManifestDigest = recording.chunkManifestSha256
            ?: return LocalChunkRetentionDecision.Retain("recording_not_finalized")
        if (recording.state != RecordingState.CAPTURED) {
            return LocalChunkRetentionDecision.Retain("recording_not_finalized")
        }
        // Besides comparing stored fields, this recomputes the provenance and chunk manifest
        // digests from the recording, so a chunk list edited after sealing fails here. Chunks are
        // paired by list position, so the manifest must keep the recording's order.
        if (
            !manifest.recordingFinalized ||
            manifest.workspaceId != recording.workspaceId ||
            manifest.meetingId != recording.meetingId ||
            manifest.sessionId != recording.sessionId ||
            manifest.consentSha256 != recording.consent.sha256 ||
            manifest.captureProvenanceSha256 != recording.computedInputProvenanceSha256() ||
            chunkManifestDigest != recording.computedChunkManifestSha256() ||
            manifest.createdAtUtc.isBefore(recording.createdAtUtc) ||
            manifest.chunkManifestSha256 != chunkManifestDigest ||
            manifest.originalAudioSha256 != originalDigest ||
            manifest.chunks.size != recording.chunks.size ||
            manifest.chunks.zip(recording.chunks).any { (manifestChunk, localChunk) ->
                manifestChunk.sequence != localChunk.sequence ||
                    manifestChunk.relativePath != localChunk.relativePath ||
                    manifestChunk.byteCount != localChunk.byteCount ||
                    manifestChunk.sha256 != localChunk.sha256 ||
                    manifestChunk.metadataSha256 != localChunk.metadataSha256
            }
        ) {
            return LocalChunkRetentionDecision.Retain("handoff_manifest_mismatch")
        }

        val transfersBySequence = transfers.groupBy { it.chunk.sequence }
        // Both sizes must equal the chunk count. For example, with three manifest chunks,
        // transfers for sequences 1, 1 and 2 pass the first test but form only two groups and are
        // rejected.
        if (transfers.size != manifest.chunks.size || transfersBySequence.size != manifest.chunks.size) {
            return LocalChunkRetentionDecision.Retain("transfer_set_incomplete")
        }
        for (manifestChunk in manifest.chunks) {
            // After the size checks each group holds one transfer, so null here means a manifest
            // sequence has no transfer, as with transfers 1, 2 and 4 against chunks 1, 2 and 3.
            val transfer = transfersBySequence[manifestChunk.sequence]?.singleOrNull()
                ?: return LocalChunkRetentionDecision.Retain("remote_chunk_not_verified")
            if (
                transfer.workspaceId != manifest.workspaceId ||
                transfer.meetingId != manifest.meetingId ||
                transfer.sessionId != manifest.sessionId ||
                transfer.targetDeviceIdSha256 != manifest.targetDeviceIdSha256 ||
                transfer.handoffManifestSha256 != manifest.sha256 ||
                transfer.chunk != manifestChunk ||
                transfer.state != TransferState.SUCCEEDED ||
                transfer.remoteArtifactId == null ||
                transfer.verifiedRemoteSha256 != manifestChunk.sha256
            ) {
                return LocalChunkRetentionDecision.Retain("remote_chunk_not_verified")
            }
        }

        if (receipt == null) {
            return LocalChunkRetentionDecision.Retain("meeting_package_receipt_missing")
        }
        if (
            receipt.workspaceId != manifest.workspaceId ||
            receipt.meetingId != manifest.meetingId ||
            receipt.sessionId != manifest.sessionId ||
            receipt.targetDeviceIdSha256 != manifest.targetDeviceIdSha256 ||
            receipt.handoffManifestSha256 != manifest.sha256 ||
            receipt.chunkManifestSha256 != chunkManifestDigest ||
            receipt.originalAudioSha256 != originalDigest ||
            receipt.acceptedAtUtc.isBefore(manifest.createdAtUtc)
        ) {
            return LocalChunkRetentionDecision.Retain("meeting_package_receipt_mismatch")
        }
        // Map equality ignores order but needs the same set of sequences, so a receipt that lacks
        // or adds any sequence fails.
        val manifestHashes = manifest.chunks.associate { it.sequence to it.sha256 }
        if (receipt.verifiedChunkSha256BySequence != manifestHashes) {
            return LocalChunkRetentionDecision.Retain("meeting_package_chunk_mismatch")
        }
        return LocalChunkRetentionDecision.EligibleForRecoverableCleanup
    }
}
