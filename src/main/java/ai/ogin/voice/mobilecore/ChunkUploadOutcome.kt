/*
 * Sealed result of one chunk upload: accepted with remote artifact id and hash, a retryable
 * failure, or a permanent failure.
 */
package ai.ogin.voice.mobilecore

sealed interface ChunkUploadOutcome {
    data class Accepted(
        val remoteArtifactId: String,
        val remoteSha256: String,
    ) : ChunkUploadOutcome

    data object RetryableFailure : ChunkUploadOutcome
    data object PermanentFailure : ChunkUploadOutcome
}
