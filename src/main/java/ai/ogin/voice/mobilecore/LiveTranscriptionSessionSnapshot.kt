/*
 * Groups one live transcription session's connection state, version, attempt id, queue and
 * transcript snapshots, processing decision and last failure.
 */
package ai.ogin.voice.mobilecore

data class LiveTranscriptionSessionSnapshot(
    val sessionId: String,
    val state: LiveConnectionState,
    val version: Long,
    val activeConnectionAttemptId: String?,
    val queue: LiveAsrQueueSnapshot,
    val transcript: LiveTranscriptSnapshot,
    val processingDecision: LiveProcessingDecision?,
    val lastFailure: LiveFailure?,
)
