/*
 * The possible outcomes of resolution: apply, exact replay or conflict.
 */
package ai.ogin.voice.sync

enum class SyncResolutionDecision {
    APPLY,
    EXACT_REPLAY,
    CONFLICT,
}
