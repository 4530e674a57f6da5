/*
 * Storage that the settings store reads from and commits through; each commit method reports
 * success as a Boolean.
 */
package ai.ogin.voice.capture

internal interface CaptureSettingsBackend {
    fun readInt(key: String, defaultValue: Int): Int
    fun readBoolean(key: String, defaultValue: Boolean): Boolean
    fun readSelectedInputFingerprint(): String?
    fun commitCapture(preferences: CapturePreferences): Boolean
    fun commitSelectedInputFingerprint(fingerprint: String): Boolean
}
