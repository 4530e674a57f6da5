/*
 * Records the inputs and outcome of one mobile preview readiness check; the init block rejects
 * out-of-range battery, negative storage and non-positive or non-finite speed values, so an
 * invalid decision can never be built.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

data class MobilePreviewDecision(
    val status: MobilePreviewStatus,
    val observedAtUtc: Instant,
    val batteryPercent: Int,
    val charging: Boolean,
    val thermalLevel: ThermalLevel,
    val storageAvailableBytes: Long,
    val requiredStorageBytes: Long,
    val previewRealTimeFactor: Double?,
    val qualityDisclosure: String = QUALITY_DISCLOSURE
) {
    init {
        require(batteryPercent in 0..100) { "battery percent must be within 0..100" }
        require(storageAvailableBytes >= 0) { "available storage cannot be negative" }
        require(requiredStorageBytes >= 0) { "required storage cannot be negative" }
        previewRealTimeFactor?.let { factor ->
            require(factor.isFinite() && factor > 0.0) { "real-time factor must be finite and positive" }
        }
        // The disclosure is a parameter with a default, but any other value throws, so callers
        // cannot replace the accuracy warning.
        require(qualityDisclosure == QUALITY_DISCLOSURE) {
            "mobile preview quality disclosure cannot be removed or changed"
        }
    }

    companion object {
        const val QUALITY_DISCLOSURE =
            "Technical Preview: on-device text may be less accurate than Desktop FINAL."
    }
}
