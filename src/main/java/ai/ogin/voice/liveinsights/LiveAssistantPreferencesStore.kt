/*
 * Persists live assistant preferences as one JSON file in the app's no-backup files directory,
 * through the shared canonical-read and atomic-write helpers. A single lock serializes load and
 * save within this instance. Load returns defaults when the file is absent.
 */
package ai.ogin.voice.liveinsights

import android.content.Context
import java.io.File

class LiveAssistantPreferencesStore(context: Context) {
    companion object {
        const val FILE_NAME = "mobile-live-assistant-preferences-v1.json"
        const val MAX_FILE_BYTES = 8L * 1024L
    }

    private val directory = context.noBackupFilesDir.absoluteFile
    private val destination = File(directory, FILE_NAME).absoluteFile
    private val lock = Any()

    fun load(): LiveAssistantPreferences =
        synchronized(lock) {
            if (!destination.exists()) return@synchronized LiveAssistantPreferences()
            requirePrivateRegularFile(directory, destination)
            LiveAssistantJson.preferencesFromJson(readCanonicalJson(destination, MAX_FILE_BYTES))
        }

    fun save(preferences: LiveAssistantPreferences) {
        synchronized(lock) {
            atomicWrite(
                directory = directory,
                destination = destination,
                json = LiveAssistantJson.preferencesToJson(preferences),
                maximumBytes = MAX_FILE_BYTES,
            )
        }
    }
}
