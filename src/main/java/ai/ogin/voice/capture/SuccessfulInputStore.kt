/*
 * Stores one 64-character lowercase hex fingerprint in private shared preferences and rejects any
 * other format when writing or reading.
 */
package ai.ogin.voice.capture

import android.content.Context

internal class SuccessfulInputStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A stored value that does not match the pattern reads as null.
     */
    fun load(): String? =
        preferences.getString(KEY_FINGERPRINT, null)
            ?.takeIf(FINGERPRINT_PATTERN::matches)

    fun save(fingerprint: String): Boolean {
        require(FINGERPRINT_PATTERN.matches(fingerprint))
        // commit writes synchronously and reports whether the write succeeded.
        return preferences.edit()
            .putString(KEY_FINGERPRINT, fingerprint)
            .commit()
    }

    private companion object {
        const val PREFERENCES = "successful_audio_input_v1"
        const val KEY_FINGERPRINT = "last_successful_fingerprint"
        val FINGERPRINT_PATTERN = Regex("[0-9a-f]{64}")
    }
}
