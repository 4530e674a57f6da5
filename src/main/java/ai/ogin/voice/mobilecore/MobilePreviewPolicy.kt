/*
 * Turns consent, a device snapshot and model availability into a MobilePreviewDecision carrying a
 * single status; thresholds are fixed at construction, and handoff may never sit below slow.
 */
package ai.ogin.voice.mobilecore

class MobilePreviewPolicy(
    private val minimumBatteryPercent: Int = 20,
    private val storageReserveBytes: Long = 512L * 1024 * 1024,
    private val slowRealTimeFactor: Double = 1.0,
    private val handoffRealTimeFactor: Double = 3.0
) {
    init {
        require(minimumBatteryPercent in 1..100) { "minimum battery must be within 1..100" }
        require(storageReserveBytes >= 0) { "storage reserve cannot be negative" }
        require(slowRealTimeFactor.isFinite() && slowRealTimeFactor > 0.0) {
            "slow threshold must be finite and positive"
        }
        require(handoffRealTimeFactor.isFinite() && handoffRealTimeFactor >= slowRealTimeFactor) {
            "handoff threshold must not be below slow threshold"
        }
    }

    fun evaluate(
        consent: CaptureConsent,
        snapshot: DeviceProcessingSnapshot,
        estimatedWorkingBytes: Long,
        quantizedAsrAvailable: Boolean
    ): MobilePreviewDecision {
        require(estimatedWorkingBytes >= 0) { "estimated working bytes cannot be negative" }
        // addExact throws ArithmeticException instead of wrapping on Long overflow; for example,
        // 100 MiB of working space plus the default 512 MiB reserve requires 612 MiB free.
        val requiredStorage = Math.addExact(estimatedWorkingBytes, storageReserveBytes)
        // The first matching branch wins: consent outranks support, which outranks the thermal,
        // battery and storage pauses, and only then is speed graded.
        val status = when {
            !consent.onDevicePreviewApproved -> MobilePreviewStatus.DISABLED_BY_CONSENT
            !quantizedAsrAvailable || snapshot.previewRealTimeFactor == null ->
                MobilePreviewStatus.UNSUPPORTED
            // UNKNOWN pauses as well, so an unread thermal state never lets preview run.
            snapshot.thermalLevel in setOf(
                ThermalLevel.UNKNOWN,
                ThermalLevel.SEVERE,
                ThermalLevel.CRITICAL,
                ThermalLevel.EMERGENCY
            ) -> MobilePreviewStatus.PAUSED_THERMAL
            // Charging bypasses the floor; with the default of 20, an unplugged device at 19%
            // pauses.
            !snapshot.charging && snapshot.batteryPercent < minimumBatteryPercent ->
                MobilePreviewStatus.PAUSED_BATTERY
            snapshot.storageAvailableBytes < requiredStorage ->
                MobilePreviewStatus.PAUSED_STORAGE
            // The factor is non-null here because the earlier branch caught null; with the
            // defaults, 3.0 recommends handoff, 1.5 gives READY_SLOW and 1.0 gives READY.
            snapshot.previewRealTimeFactor >= handoffRealTimeFactor ->
                MobilePreviewStatus.HANDOFF_RECOMMENDED
            snapshot.previewRealTimeFactor > slowRealTimeFactor ->
                MobilePreviewStatus.READY_SLOW
            else -> MobilePreviewStatus.READY
        }
        return MobilePreviewDecision(
            status = status,
            observedAtUtc = snapshot.observedAtUtc,
            batteryPercent = snapshot.batteryPercent,
            charging = snapshot.charging,
            thermalLevel = snapshot.thermalLevel,
            storageAvailableBytes = snapshot.storageAvailableBytes,
            requiredStorageBytes = requiredStorage,
            previewRealTimeFactor = snapshot.previewRealTimeFactor
        )
    }
}
