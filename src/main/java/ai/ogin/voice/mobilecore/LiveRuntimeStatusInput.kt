/*
 * Validated snapshot of live runtime measurements; an out-of-range value makes construction throw
 * IllegalArgumentException.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

public data class LiveRuntimeStatusInput(
    val observedAtUtc: Instant,
    val endToEndLatencyMs: Long?,
    val realTimeFactor: Double?,
    val thermalLevel: ThermalLevel,
    val batteryPercent: Int,
    val charging: Boolean,
    val storageAvailableBytes: Long,
) {
    init {
        // Null skips the check, and zero is accepted.
        require(endToEndLatencyMs == null || endToEndLatencyMs >= 0) {
            "LIVE latency cannot be negative"
        }
        // NaN, infinities, 0.0 and negative values all fail, while null passes.
        require(realTimeFactor == null || (realTimeFactor.isFinite() && realTimeFactor > 0.0)) {
            "LIVE real-time factor must be finite and positive"
        }
        // Both bounds are inclusive, so 0 and 100 are valid.
        require(batteryPercent in 0..100) {
            "battery percent must be within 0..100"
        }
        require(storageAvailableBytes >= 0) {
            "available storage cannot be negative"
        }
    }
}
