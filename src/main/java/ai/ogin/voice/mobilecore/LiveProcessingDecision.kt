/*
 * Carries the mode chosen for live ASR processing with its work flags, batch duration, reason and
 * timestamp. The constructor rejects any combination the mode forbids.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

data class LiveProcessingDecision(
    val mode: LiveProcessingMode,
    val acceptNewAsrWork: Boolean,
    val emitInterimSegments: Boolean,
    val targetBatchDurationUs: Long,
    val reasonCode: LiveFailureCode?,
    val observedAtUtc: Instant,
) {
    init {
        require(targetBatchDurationUs >= 0L) { "target batch duration cannot be negative" }
        // NORMAL is the only mode that forbids a reason and a nonzero batch duration.
        if (mode == LiveProcessingMode.NORMAL) {
            require(acceptNewAsrWork && emitInterimSegments && targetBatchDurationUs == 0L) {
                "normal LIVE mode must accept work and emit interim segments"
            }
            require(reasonCode == null) { "normal LIVE mode must not carry a failure reason" }
        } else {
            requireNotNull(reasonCode) { "degraded LIVE mode requires a sanitized reason" }
        }
        // PAUSED also clears both flags, while REDUCED_INTERIM and BATCHED may set them freely.
        if (mode == LiveProcessingMode.PAUSED) {
            require(!acceptNewAsrWork && !emitInterimSegments) { "paused LIVE mode must reject optional ASR work" }
        }
    }
}
