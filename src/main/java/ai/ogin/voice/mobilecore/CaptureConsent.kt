/*
 * Records a user's capture consent choices and derives a fingerprint over them at construction.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

/** Explicit user consent for capture, bound by a SHA-256 of its fields. */
data class CaptureConsent(
    val version: Long,
    val capturedAtUtc: Instant,
    val recordingApproved: Boolean,
    val desktopHandoffApproved: Boolean = false,
    val onDevicePreviewApproved: Boolean = false,
    val schemaVersion: Int = 1,
) {
    /**
     * Only schema 1 is accepted, which keeps the v1 tag in the hash below consistent.
     */
    init {
        require(version > 0L) { "consent version must be positive" }
        require(schemaVersion == 1) { "unsupported consent schema" }
    }

    /**
     * Fields are hashed in a fixed order behind a domain tag. The timestamp is cut to
     * microseconds, so instants differing only in nanoseconds share a hash, and copy recomputes
     * it.
     */
    val sha256: String = CanonicalSha256.of(
        "ogin.mobile.capture_consent.v1",
        schemaVersion,
        version,
        CanonicalSha256.instant(capturedAtUtc),
        recordingApproved,
        desktopHandoffApproved,
        onDevicePreviewApproved,
    )
}
