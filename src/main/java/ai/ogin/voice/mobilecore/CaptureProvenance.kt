/*
 * Records where a capture came from: the app version, capture engine, device profile, hashed
 * device and probe identities, probe time, and the requested and actual PCM formats. The init
 * block checks every field first. The property initializer below then derives one canonical
 * SHA-256 over all of them.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

/** Source facts for a capture; the device identity is kept only as a hash. */
data class CaptureProvenance(
    val appVersion: String,
    val captureEngine: String,
    val sourceDeviceProfileId: String,
    val deviceIdSha256: String,
    val capabilityProbeSha256: String,
    val probedAtUtc: Instant,
    val requestedFormat: PcmFormat,
    val actualFormat: PcmFormat,
    val schemaVersion: Int = 1,
) {
    /**
     * Runs before sha256 is computed, because Kotlin runs initializers in declaration order. A
     * blank app version, one over 64 characters, or any schema other than 1 throws
     * IllegalArgumentException.
     */
    init {
        require(appVersion.isNotBlank() && appVersion.length <= 64) { "app version is required" }
        requirePortableId("capture engine", captureEngine)
        requirePortableId("source device profile id", sourceDeviceProfileId)
        requireSha256("device id hash", deviceIdSha256)
        requireSha256("capability probe hash", capabilityProbeSha256)
        require(schemaVersion == 1) { "unsupported provenance schema" }
    }

    /**
     * Hashes a fixed domain tag, the schema version and the literal platform "android" along with
     * every field. A change to any field, including either format, gives a different hash.
     */
    val sha256 = CanonicalSha256.of(
        "ogin.mobile.capture_provenance.v1",
        schemaVersion,
        "android",
        appVersion,
        captureEngine,
        sourceDeviceProfileId,
        deviceIdSha256,
        capabilityProbeSha256,
        CanonicalSha256.instant(probedAtUtc),
        requestedFormat.sampleRateHz,
        requestedFormat.bitDepth,
        requestedFormat.channelCount,
        actualFormat.sampleRateHz,
        actualFormat.bitDepth,
        actualFormat.channelCount,
    )
}
