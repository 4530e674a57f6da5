/*
 * Builds a supplier that reads live assistant preferences on each call and returns defaults
 * whenever loading throws.
 */
package ai.ogin.voice.liveinsights

import android.content.Context

internal fun Context.liveAssistantPreferencesSupplier(): () -> LiveAssistantPreferences {
    // Created once and shared by every call of the returned supplier.
    val store = LiveAssistantPreferencesStore(this)
    return {
        runCatching { store.load() }.getOrElse { LiveAssistantPreferences() }
    }
}
