/*
 * Persists voice interpretation preferences as one JSON file in the app's no-backup files
 * directory. A single lock serializes load and save within this instance. Load returns defaults
 * when the file is absent; otherwise it checks the file with requirePrivateRegularFile before
 * parsing.
 */
package ai.ogin.voice.interpretation

import android.content.Context
import android.system.ErrnoException
import java.io.File
import java.io.IOException
import org.json.JSONException

class VoiceInterpretationPreferencesStore(context: Context) {
  companion object {
    const val FILE_NAME = "mobile-voice-interpretation-preferences-v1.json"
    /**
     * 8 * 1024 = 8192 bytes, used as the size limit for both reading and writing the preferences
     * file.
     */
    const val MAX_FILE_BYTES = 8L * 1024L
  }

  private val directory = context.noBackupFilesDir.absoluteFile
  private val destination = File(directory, FILE_NAME).absoluteFile
  private val lock = Any()

  @Throws(ErrnoException::class, IOException::class, JSONException::class)
  fun load(): VoiceInterpretationPreferences =
    synchronized(lock) {
      // A missing file is treated as first use, so defaults are returned instead of an error.
      if (!destination.exists()) return@synchronized VoiceInterpretationPreferences()
      requirePrivateRegularFile(directory, destination)
      VoiceInterpretationJson.preferencesFromJson(
        readCanonicalJson(destination, MAX_FILE_BYTES)
      )
    }

  @Throws(ErrnoException::class, IOException::class, JSONException::class)
  fun save(preferences: VoiceInterpretationPreferences) {
    synchronized(lock) {
      atomicWrite(
        directory = directory,
        destination = destination,
        json = VoiceInterpretationJson.preferencesToJson(preferences),
        maximumBytes = MAX_FILE_BYTES,
      )
    }
  }
}
