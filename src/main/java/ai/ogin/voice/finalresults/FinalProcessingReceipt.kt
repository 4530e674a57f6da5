/*
 * Records how much source audio final processing consumed and covered, and rejects at construction
 * any set of counts that contradicts the claimed completeness level. The init block first applies
 * the checks shared by every level and then the checks for the chosen level, so every live
 * instance satisfies its level's rules. unverifiedLegacy builds a receipt with no byte counts.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.mobilecore.requireSha256
import kotlin.ranges.coerceAtMost

data class FinalProcessingReceipt(
    val sourceAudioSha256: String,
    val sourceAudioByteCount: Long,
    val consumedAudioByteCount: Long,
    val capturedAudioDurationMs: Long,
    val processedAudioDurationMs: Long,
    val completeness: FinalProcessingCompleteness
) {
    init {
        requireSha256("source audio sha256", sourceAudioSha256)
        require(capturedAudioDurationMs > 0)
        // Processed duration must be positive and never exceed captured; with captured 60000, only
        // 1..60000 is allowed.
        require(processedAudioDurationMs in 1..capturedAudioDurationMs)
        when (completeness) {
            FinalProcessingCompleteness.VERIFIED_FULL_AUDIO -> {
                require(sourceAudioByteCount > 0)
                require(consumedAudioByteCount == sourceAudioByteCount)
                require(processedAudioDurationMs == capturedAudioDurationMs)
            }
            FinalProcessingCompleteness.PARTIAL -> {
                require(sourceAudioByteCount > 0)
                // PARTIAL accepts consuming zero bytes or all of them, and does not require the
                // two durations to match.
                require(consumedAudioByteCount in 0..sourceAudioByteCount)
            }
            FinalProcessingCompleteness.UNVERIFIED_LEGACY -> {
                // Legacy receipts carry no byte counts, so both must be zero.
                require(sourceAudioByteCount == 0L && consumedAudioByteCount == 0L)
            }
        }
    }

    val isVerifiedFullAudio: Boolean
        get() = completeness == FinalProcessingCompleteness.VERIFIED_FULL_AUDIO

    companion object {
        /**
         * Clamps the processed duration to the captured one, so 61000 against 60000 becomes 60000
         * instead of failing the range check; a processed duration of 0 still fails.
         */
        fun unverifiedLegacy(
            sourceAudioSha256: String,
            capturedAudioDurationMs: Long,
            processedAudioDurationMs: Long
        ): FinalProcessingReceipt = FinalProcessingReceipt(
            sourceAudioSha256,
            0,
            0,
            capturedAudioDurationMs,
            processedAudioDurationMs.coerceAtMost(capturedAudioDurationMs),
            FinalProcessingCompleteness.UNVERIFIED_LEGACY
        )
    }
}
