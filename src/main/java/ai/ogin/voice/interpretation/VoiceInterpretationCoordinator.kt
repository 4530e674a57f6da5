/*
 * Builds Android dependencies so that failures fall back to defaults instead of throwing.
 */
package ai.ogin.voice.interpretation

import android.content.Context

internal fun Context.voicePreferencesSupplier(): () -> VoiceInterpretationPreferences {
    val store = VoiceInterpretationPreferencesStore(this)
    // The store is created once, and each call to the supplier reloads it, returning default
    // preferences if loading throws.
    return {
        try {
            store.load()
        } catch (cause: Throwable) {
            VoiceInterpretationPreferences()
        }
    }
}

internal fun androidPlaybackSafely(context: Context): VoicePlaybackEngine = try {
    AndroidTextToSpeechPlayback(context)
} catch (cause: Throwable) {
    UnavailableVoicePlaybackEngine()
}
