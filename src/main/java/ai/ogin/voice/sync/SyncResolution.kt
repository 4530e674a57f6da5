/*
 * Pairs the decision SyncResolutionCore returns with the reason that produced it.
 */
package ai.ogin.voice.sync

data class SyncResolution(
    val decision: SyncResolutionDecision,
    val reason: SyncResolutionReason,
)
