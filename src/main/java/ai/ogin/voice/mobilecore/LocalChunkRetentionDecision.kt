/*
 * Outcome of MeetingPackageRetentionGate: keep the local chunks with a snake_case reason, or let
 * them enter recoverable cleanup.
 */
package ai.ogin.voice.mobilecore

sealed interface LocalChunkRetentionDecision {
    data class Retain(val reason: String) : LocalChunkRetentionDecision

    data object EligibleForRecoverableCleanup : LocalChunkRetentionDecision
}
