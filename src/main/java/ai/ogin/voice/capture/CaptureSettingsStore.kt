/*
 * Loads and saves capture preferences and the selected input fingerprint through a
 * CaptureSettingsBackend, which is the Android one when the store is built from a Context. Reads
 * are sanitized: invalid stored preferences fall back to defaults, and a stored fingerprint that
 * isn't exactly 64 lowercase hex characters is treated as absent.
 */
package ai.ogin.voice.capture

import android.content.Context

internal class CaptureSettingsStore(private val backend: CaptureSettingsBackend) {
    constructor(context: Context) : this(AndroidCaptureSettingsBackend(context))

    companion object {
        const val UI_PREFERENCES = "ui_v1"
        const val CAPTURE_PREFERENCES = "capture_preferences_v1"
        const val KEY_SELECTED_INPUT_FINGERPRINT = "selected_input_fingerprint"
        const val KEY_CHANNEL_COUNT = "channel_count"
        const val KEY_DIGITAL_GAIN_DB = "digital_gain_db"
        const val KEY_NOISE_SUPPRESSION = "noise_suppression_requested"
        private val FINGERPRINT_PATTERN = Regex("[0-9a-f]{64}")
    }

    /**
     * Saved noise suppression is kept only while it is available now, so a saved true loads as
     * false when noiseSuppressionAvailable is false.
     */
    fun loadCapture(noiseSuppressionAvailable: Boolean): CapturePreferences {
        val loaded = CapturePreferences.fromWire(
            channelCount = backend.readInt(KEY_CHANNEL_COUNT, 0),
            digitalGainDb = backend.readInt(KEY_DIGITAL_GAIN_DB, 0),
            noiseSuppressionRequested = backend.readBoolean(KEY_NOISE_SUPPRESSION, false),
        ) ?: return CapturePreferences()
        return loaded.copy(
            noiseSuppressionRequested = loaded.noiseSuppressionRequested && noiseSuppressionAvailable,
        )
    }

    fun saveCapture(preferences: CapturePreferences): Boolean =
        backend.commitCapture(preferences)

    fun loadSelectedInputFingerprint(): String? =
        backend.readSelectedInputFingerprint()?.takeIf { it.matches(FINGERPRINT_PATTERN) }

    fun saveSelectedInputFingerprint(fingerprint: String): Boolean {
        // Saving throws IllegalArgumentException on a malformed fingerprint, while loading drops
        // one silently.
        require(fingerprint.matches(FINGERPRINT_PATTERN)) { "input fingerprint must be SHA-256" }
        return backend.commitSelectedInputFingerprint(fingerprint)
    }
}
