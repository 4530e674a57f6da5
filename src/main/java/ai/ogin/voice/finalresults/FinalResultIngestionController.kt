/*
 * Turns a completed capture into a saved final result. It first checks the original audio against
 * the stored snapshot and its SHA-256 hash, then passes it to the processor, and afterwards
 * rechecks that nothing changed while the processor ran. Next it builds a processing receipt and
 * reconciles the draft segments with any verified live transcript. It then publishes through the
 * result store. Each stage that fails returns a Failed outcome carrying its own reason.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.live.FinalTranscriptReconciler
import ai.ogin.voice.live.VerifiedLiveTranscriptStore

/**
 * The default result and live transcript stores are built on the same capture store, so every read
 * addresses the same session data.
 */
class FinalResultIngestionController(
    private val captureStore: AtomicCaptureStore,
    private val resultStore: FinalResultStore = FinalResultStore(captureStore),
    private val liveTranscriptStore: VerifiedLiveTranscriptStore = VerifiedLiveTranscriptStore(captureStore),
) {
    /**
     * The default NO_LIVE for liveEvidence skips the comparison with the reconcile receipt
     * computed below; any other value must equal it exactly.
     */
    fun ingest(
        snapshot: CaptureSnapshot,
        processor: FinalResultProcessor,
        liveEvidence: FinalReconcileReceipt = FinalReconcileReceipt.NO_LIVE,
    ): FinalResultIngestionOutcome {
        val original = captureStore.originalFile(snapshot.sessionId)
        val sourceHash = snapshot.originalAudioSha256
        // The source is ready only if the snapshot is COMPLETE, has a hash and a positive
        // duration, and still equals the stored snapshot, and the original file exists, is
        // non-empty and hashes to that value. A hashing exception becomes null through getOrNull,
        // which counts as a mismatch.
        if (
            snapshot.phase != CapturePhase.COMPLETE ||
            sourceHash == null ||
            snapshot.accumulatedDurationMs <= 0L ||
            captureStore.load(snapshot.sessionId) != snapshot ||
            !original.isFile ||
            original.length() <= 0L ||
            runCatching { DurableCaptureFiles.sha256(original) }.getOrNull() != sourceHash
        ) return failed(FinalResultIngestionFailure.SOURCE_NOT_READY)
        // The size is read once after verification and reused for the request, the receipt and the
        // later change check.
        val sourceSize = original.length()
        val request =
            FinalProcessingRequest(
                sessionId = snapshot.sessionId,
                meetingId = snapshot.meetingId,
                sourceAudioSha256 = sourceHash,
                sourceAudioByteCount = sourceSize,
                capturedAudioDurationMs = snapshot.accumulatedDurationMs,
                audio = VerifiedFinalAudioInput(original, sourceSize),
            )
        // A processor exception becomes PROCESSOR_FAILED, and the audio input is closed whether
        // processing succeeds or fails.
        val draft =
            try {
                processor.process(request)
            } catch (_: Exception) {
                request.audio.closeAfterProcessing()
                return failed(FinalResultIngestionFailure.PROCESSOR_FAILED)
            } finally {
                request.audio.closeAfterProcessing()
            }
        // Checking again after processing catches a snapshot update or a rewritten file during
        // processing, since size and hash must match the values taken before.
        if (
            captureStore.load(snapshot.sessionId) != snapshot ||
            !original.isFile ||
            original.length() != sourceSize ||
            runCatching { DurableCaptureFiles.sha256(original) }.getOrNull() != sourceHash
        ) return failed(FinalResultIngestionFailure.SOURCE_CHANGED)
        val processedDuration: Long
        val receipt =
            try {
                // If all bytes were consumed, the recorded duration is used; otherwise the
                // processor's duration is clamped, so 0 becomes 1 and 90000 against a 60000 ms
                // recording becomes 60000.
                val fullAudio = request.audio.wasFullyConsumed()
                processedDuration =
                    if (fullAudio) snapshot.accumulatedDurationMs
                    else draft.processedAudioDurationMs.coerceIn(1L, snapshot.accumulatedDurationMs)
                val completeness =
                    if (fullAudio) FinalProcessingCompleteness.VERIFIED_FULL_AUDIO
                    else FinalProcessingCompleteness.PARTIAL
                FinalProcessingReceipt(
                    sourceAudioSha256 = sourceHash,
                    sourceAudioByteCount = sourceSize,
                    consumedAudioByteCount = request.audio.consumedByteCount(),
                    capturedAudioDurationMs = snapshot.accumulatedDurationMs,
                    processedAudioDurationMs = processedDuration,
                    completeness = completeness,
                )
            } catch (_: Exception) {
                // Any exception while building the receipt maps to RESULT_INVALID.
                return failed(FinalResultIngestionFailure.RESULT_INVALID)
            }
        // A load exception blocks the result, while a null load means no live transcript, so
        // reconciliation falls back to NO_LIVE.
        val verifiedLive =
            runCatching { liveTranscriptStore.load(snapshot.sessionId) }.getOrElse {
                return failed(FinalResultIngestionFailure.LIVE_EVIDENCE_UNVERIFIED)
            }
        val reconcile =
            try {
                verifiedLive
                    ?.let { FinalTranscriptReconciler.reconcile(it, draft.segments) }
                    ?: FinalReconcileReceipt.NO_LIVE
            } catch (_: Exception) {
                return failed(FinalResultIngestionFailure.RESULT_INVALID)
            }
        if (liveEvidence != FinalReconcileReceipt.NO_LIVE && liveEvidence != reconcile) {
            return failed(FinalResultIngestionFailure.LIVE_EVIDENCE_UNVERIFIED)
        }
        val result =
            try {
                // Every new result starts as REVIEW_REQUIRED whatever its completeness.
                MobileFinalResult(
                    sessionId = snapshot.sessionId,
                    meetingId = snapshot.meetingId,
                    sourceAudioSha256 = sourceHash,
                    engineId = draft.engineId,
                    engineRevision = draft.engineRevision,
                    createdAtEpochMs = draft.createdAtEpochMs,
                    status = FinalResultStatus.REVIEW_REQUIRED,
                    processingScope = FinalProcessingScope.FULL_AUDIO,
                    processedAudioDurationMs = processedDuration,
                    processingReceipt = receipt,
                    segments = draft.segments,
                    summary = draft.summary,
                    decisions = draft.decisions,
                    todos = draft.todos,
                    reconcile = reconcile,
                )
            } catch (_: Exception) {
                return failed(FinalResultIngestionFailure.RESULT_INVALID)
            }
        return try {
            // Saved carries the value returned by the store, not the locally built result.
            FinalResultIngestionOutcome.Saved(resultStore.save(snapshot, result))
        } catch (_: Exception) {
            failed(FinalResultIngestionFailure.PUBLISH_FAILED)
        }
    }

    private fun failed(reason: FinalResultIngestionFailure) = FinalResultIngestionOutcome.Failed(reason)
}
