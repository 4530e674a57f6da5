/*
 * Records battery, charging, thermal and storage conditions seen at one instant, plus an optional
 * preview real-time factor. Out-of-range values throw at construction.
 */
package ai.ogin.voice.mobilecore

/** Device conditions observed at a point in time, validated on construction. */
data class DeviceProcessingSnapshot(
    val observedAtUtc: java.time.Instant,
    val batteryPercent: Int,
    val charging: Boolean,
    val thermalLevel: ThermalLevel,
    val storageAvailableBytes: Long,
    val previewRealTimeFactor: Double?
) {
    init {
        require(batteryPercent in 0..100) { "battery percent must be within 0..100" }
        require(storageAvailableBytes >= 0) { "available storage cannot be negative" }
        // Null means no factor was measured. NaN, infinity, zero and negative values are rejected.
        require(previewRealTimeFactor == null || previewRealTimeFactor.isFinite() && previewRealTimeFactor > 0.0) {
            "real-time factor must be finite and positive"
        }
    }
}
