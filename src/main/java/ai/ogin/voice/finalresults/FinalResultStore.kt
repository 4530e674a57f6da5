/*
 * Stores and checks a capture session's final transcript result and its review receipt as
 * write-once JSON files in the session directory. Every read re-checks the snapshot against the
 * capture store, the original audio hash, the processing receipt and the match with the verified
 * live transcript, so a file is returned only while it still fits current capture state. Writes go
 * to a synced temporary file, are published atomically, are reloaded through the same checks and
 * are followed by a directory fsync. A review receipt ties together the result's revision hash and
 * the artifact file's hash, and the status is READY only when both match.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.AtomicImmutablePublisher
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.live.FinalTranscriptReconciler
import ai.ogin.voice.live.VerifiedLiveTranscriptStore
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import org.json.JSONObject

class FinalResultStore(
    private val captureStore: AtomicCaptureStore,
    private val liveTranscriptStore: VerifiedLiveTranscriptStore = VerifiedLiveTranscriptStore(captureStore),
) {
    /**
     * Returns null only when no artifact file exists, even for a snapshot that is not yet
     * COMPLETE. Any other mismatch throws IllegalArgumentException rather than returning null.
     */
    fun load(snapshot: CaptureSnapshot): MobileFinalResult? {
        val file = artifactFile(snapshot.sessionId)
        if (!file.exists()) return null
        requireAuthoritative(snapshot)
        require(snapshot.phase == CapturePhase.COMPLETE)
        requireVerifiedOriginal(snapshot)
        val attrs = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(attrs.isRegularFile && !attrs.isSymbolicLink)
        val size = file.length()
        require(size in 1..MAX_ARTIFACT_BYTES)
        val canonical = file.readText(Charsets.UTF_8)
        val value = JSONObject(canonical)
        // Parsing and serializing again must give back the exact file text. Because save writes
        // toJson().toString(), a file with different spacing or key order is rejected.
        require(value.toString() == canonical) { "final result is not canonical JSON" }
        val result = MobileFinalResult.fromJson(value)
        require(result.sessionId == snapshot.sessionId)
        require(result.meetingId == snapshot.meetingId)
        require(result.sourceAudioSha256 == snapshot.originalAudioSha256)
        requireProcessingReceipt(snapshot, result)
        requireVerifiedReconcile(snapshot, result)
        // last() throws on an empty segment list. With processedAudioDurationMs 60_000, a last end
        // of 61_500 passes and 62_001 fails.
        require(result.segments.last().endMs <= result.processedAudioDurationMs + TIMING_TOLERANCE_MS)
        return result
    }

    /**
     * Checks the incoming result before looking at disk, so a bad result is rejected even when a
     * file already exists. Saving an equal result again returns the stored copy, and saving a
     * different one throws.
     */
    fun save(snapshot: CaptureSnapshot, result: MobileFinalResult): MobileFinalResult {
        require(snapshot.phase == CapturePhase.COMPLETE)
        requireAuthoritative(snapshot)
        requireVerifiedOriginal(snapshot)
        require(result.sessionId == snapshot.sessionId)
        require(result.meetingId == snapshot.meetingId)
        require(result.sourceAudioSha256 == snapshot.originalAudioSha256)
        requireProcessingReceipt(snapshot, result)
        requireVerifiedReconcile(snapshot, result)
        require(result.segments.last().endMs <= result.processedAudioDurationMs + TIMING_TOLERANCE_MS)
        val existing = load(snapshot)
        if (existing != null) {
            require(existing == result) { "final result already exists with different content" }
            return existing
        }
        val bytes = result.toJson().toString().toByteArray(Charsets.UTF_8)
        require(bytes.size.toLong() <= MAX_ARTIFACT_BYTES)
        val target = artifactFile(snapshot.sessionId)
        // The temporary file sits beside the target with a leading dot and a nanoTime suffix, so
        // separate attempts get different names.
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.part")
        try {
            FileOutputStream(temp).use { output ->
                output.write(bytes)
                output.flush()
                // Forces the bytes to storage before the file becomes visible under the target
                // name.
                output.fd.sync()
            }
            // The publisher receives the expected size and hash of the temporary file.
            AtomicImmutablePublisher.publish(temp, target, bytes.size.toLong(), DurableCaptureFiles.sha256(temp))
            // Reloading through load proves that the published file passes every read-side check.
            val reloaded = requireNotNull(load(snapshot))
            require(reloaded == result)
            // Make the published directory entry durable.
            val parent = requireNotNull(target.parentFile)
            val descriptor = Os.open(parent.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
            return reloaded
        } finally {
            // Runs on both success and failure. If the temporary file is already gone, delete
            // returns false without throwing.
            temp.delete()
        }
    }

    /**
     * Hashes the file only after load has verified it, and returns null when no artifact exists.
     */
    fun artifactSha256(snapshot: CaptureSnapshot): String? {
        if (load(snapshot) == null) return null
        return DurableCaptureFiles.sha256(artifactFile(snapshot.sessionId))
    }

    fun reviewStatus(snapshot: CaptureSnapshot, result: MobileFinalResult): FinalResultStatus {
        val artifactSha = requireNotNull(artifactSha256(snapshot))
        return reviewStatusForVerifiedArtifact(snapshot, result, artifactSha)
    }

    internal fun reviewStatusForVerifiedArtifact(
        snapshot: CaptureSnapshot,
        result: MobileFinalResult,
        artifactSha: String,
    ): FinalResultStatus {
        // Accepts only 64 lowercase hex characters.
        require(Regex("[0-9a-f]{64}").matches(artifactSha))
        require(result.sessionId == snapshot.sessionId && result.meetingId == snapshot.meetingId)
        // Hashes the file again so a changed artifact throws instead of being judged by a stale
        // hash.
        require(DurableCaptureFiles.sha256(artifactFile(snapshot.sessionId)) == artifactSha)
        // A result without verified full audio is never READY, whatever receipt exists.
        if (!result.processingReceipt.isVerifiedFullAudio) return FinalResultStatus.REVIEW_REQUIRED
        val receipt = loadReviewReceipt(snapshot) ?: return FinalResultStatus.REVIEW_REQUIRED
        // A receipt for a different revision or artifact throws rather than reporting
        // REVIEW_REQUIRED.
        require(receipt.finalRevisionSha256 == result.finalRevisionSha256)
        require(receipt.finalResultSha256 == artifactSha)
        return FinalResultStatus.READY
    }

    /**
     * The caller passes the hashes that were shown for review. If the result or artifact has
     * changed since then, the confirmation throws.
     */
    fun confirmReviewed(
        snapshot: CaptureSnapshot,
        expectedFinalRevisionSha256: String,
        expectedFinalResultSha256: String,
        reviewedByActorId: String = LOCAL_REVIEWER_ID,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): FinalReviewReceipt {
        val result = requireNotNull(load(snapshot))
        require(result.processingReceipt.isVerifiedFullAudio) {
            "only a verified full-audio result can be confirmed"
        }
        val artifactSha = requireNotNull(artifactSha256(snapshot))
        require(result.finalRevisionSha256 == expectedFinalRevisionSha256)
        require(artifactSha == expectedFinalResultSha256)
        return publishReviewReceipt(
            snapshot,
            FinalReviewReceipt(
                sessionId = snapshot.sessionId,
                meetingId = snapshot.meetingId,
                sourceAudioSha256 = requireNotNull(snapshot.originalAudioSha256),
                finalRevisionSha256 = result.finalRevisionSha256,
                finalResultSha256 = artifactSha,
                reviewedAtEpochMs = nowEpochMs,
                reviewedByActorId = reviewedByActorId,
            ),
        )
    }

    private fun loadReviewReceipt(snapshot: CaptureSnapshot): FinalReviewReceipt? {
        val file = reviewFile(snapshot.sessionId)
        if (!file.exists()) return null
        // The receipt is limited to 1 to 16,384 bytes, and, unlike the artifact, it is checked
        // only with isFile.
        require(file.isFile && file.length() in 1..MAX_REVIEW_BYTES)
        val canonical = file.readText(Charsets.UTF_8)
        val value = JSONObject(canonical)
        require(value.toString() == canonical)
        val receipt = FinalReviewReceipt.fromJson(value)
        require(receipt.sessionId == snapshot.sessionId)
        require(receipt.meetingId == snapshot.meetingId)
        require(receipt.sourceAudioSha256 == snapshot.originalAudioSha256)
        return receipt
    }

    private fun publishReviewReceipt(
        snapshot: CaptureSnapshot,
        receipt: FinalReviewReceipt,
    ): FinalReviewReceipt {
        // When a receipt already exists for the same hashes, it is returned unchanged, keeping its
        // first reviewer and timestamp.
        loadReviewReceipt(snapshot)?.let { existing ->
            require(existing.finalRevisionSha256 == receipt.finalRevisionSha256)
            require(existing.finalResultSha256 == receipt.finalResultSha256)
            return existing
        }
        val target = reviewFile(snapshot.sessionId)
        val bytes = receipt.toJson().toString().toByteArray(Charsets.UTF_8)
        require(bytes.size.toLong() <= MAX_REVIEW_BYTES)
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.part")
        try {
            FileOutputStream(temp).use { output ->
                output.write(bytes)
                output.flush()
                output.fd.sync()
            }
            AtomicImmutablePublisher.publish(temp, target, bytes.size.toLong(), DurableCaptureFiles.sha256(temp))
            // Only the two hashes are compared after reload, not the timestamp or actor.
            val reloaded = requireNotNull(loadReviewReceipt(snapshot))
            require(reloaded.finalRevisionSha256 == receipt.finalRevisionSha256)
            require(reloaded.finalResultSha256 == receipt.finalResultSha256)
            // Make the published directory entry durable.
            val parent = requireNotNull(target.parentFile)
            val descriptor = Os.open(parent.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } finally {
                Os.close(descriptor)
            }
            return reloaded
        } finally {
            temp.delete()
        }
    }

    private fun artifactFile(sessionId: String): File =
        File(captureStore.sessionDirectory(sessionId), FILE_NAME)

    private fun reviewFile(sessionId: String): File =
        File(captureStore.sessionDirectory(sessionId), REVIEW_FILE_NAME)

    /**
     * Reads and hashes the whole original audio file on every call.
     */
    private fun requireVerifiedOriginal(snapshot: CaptureSnapshot) {
        val expected = requireNotNull(snapshot.originalAudioSha256)
        val file = captureStore.originalFile(snapshot.sessionId)
        require(file.isFile && DurableCaptureFiles.sha256(file) == expected)
    }

    private fun requireProcessingReceipt(snapshot: CaptureSnapshot, result: MobileFinalResult) {
        val receipt = result.processingReceipt
        require(receipt.sourceAudioSha256 == snapshot.originalAudioSha256)
        // The captured duration must equal the snapshot's accumulated duration exactly, with no
        // tolerance.
        require(receipt.capturedAudioDurationMs == snapshot.accumulatedDurationMs)
        require(receipt.processedAudioDurationMs == result.processedAudioDurationMs)
        // The source byte count is compared with the original file length for every completeness
        // level except UNVERIFIED_LEGACY.
        if (receipt.completeness != FinalProcessingCompleteness.UNVERIFIED_LEGACY) {
            require(receipt.sourceAudioByteCount == captureStore.originalFile(snapshot.sessionId).length())
        }
    }

    private fun requireVerifiedReconcile(snapshot: CaptureSnapshot, result: MobileFinalResult) {
        // Rebuilds the expected reconcile from the stored live transcript, or uses NO_LIVE when
        // there is none, and requires an exact match.
        val expected = liveTranscriptStore.load(snapshot.sessionId)?.let {
            FinalTranscriptReconciler.reconcile(it, result.segments)
        } ?: FinalReconcileReceipt.NO_LIVE
        require(result.reconcile == expected) {
            "final result does not match the persisted verified LIVE revision"
        }
    }

    private fun requireAuthoritative(snapshot: CaptureSnapshot) {
        // The snapshot must equal the state freshly loaded from the capture store, so a stale
        // snapshot throws.
        require(captureStore.load(snapshot.sessionId) == snapshot) {
            "capture state changed or is not authoritative"
        }
    }

    companion object {
        const val FILE_NAME = "mobile-final-result-v1.json"
        const val REVIEW_FILE_NAME = "mobile-final-review-v1.json"
        /**
         * 4 MiB is 4,194,304 bytes, and 16 KiB is 16,384 bytes.
         */
        const val MAX_ARTIFACT_BYTES = 4L * 1024 * 1024
        const val MAX_REVIEW_BYTES = 16L * 1024
        const val LOCAL_REVIEWER_ID = "local-user"
        // Allowed overrun of the last segment end past the processed audio duration.
        const val TIMING_TOLERANCE_MS = 2_000L
    }
}
