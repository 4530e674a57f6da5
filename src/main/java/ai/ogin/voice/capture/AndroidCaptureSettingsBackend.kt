/*
 * Keeps capture settings in one private SharedPreferences file and the selected input fingerprint
 * in a separate UI file. Reads return the given default when a key is absent. Each write uses
 * commit(), which blocks until the data is stored and returns whether it succeeded.
 */
package ai.ogin.voice.capture

import android.content.Context
import android.content.SharedPreferences

internal class AndroidCaptureSettingsBackend(context: Context) : CaptureSettingsBackend {
    private val capture = context.getSharedPreferences("capture_preferences_v1", Context.MODE_PRIVATE)
    private val ui = context.getSharedPreferences("ui_v1", Context.MODE_PRIVATE)

    override fun readInt(key: String, defaultValue: Int): Int = capture.getInt(key, defaultValue)
    override fun readBoolean(key: String, defaultValue: Boolean): Boolean =
        capture.getBoolean(key, defaultValue)

    override fun readSelectedInputFingerprint(): String? =
        ui.getString("selected_input_fingerprint", null)

    /**
     * All three capture values go into one edit, so they are stored together or not at all.
     */
    override fun commitCapture(preferences: CapturePreferences): Boolean =
        capture.edit()
            .putInt("channel_count", preferences.channelMode.channelCount ?: 0)
            .putInt("digital_gain_db", preferences.digitalGainDb)
            .putBoolean("noise_suppression_requested", preferences.noiseSuppressionRequested)
            .commit()

    override fun commitSelectedInputFingerprint(fingerprint: String): Boolean =
        ui.edit().putString("selected_input_fingerprint", fingerprint).commit()
}
