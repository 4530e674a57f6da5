/*
 * Stores each session's interpretation snapshot as a JSON file inside the session directory
 * supplied by AtomicCaptureStore. One lock serializes loads and saves within this instance. Load
 * validates the id, checks and parses the file, and confirms who owns it. Save requires the
 * session directory to exist already.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.mobilecore.requireSessionId
import android.content.Context
import android.system.ErrnoException
import java.io.File
import java.io.IOException
import org.json.JSONException

class VoiceInterpretationStateStore(context: Context) :
  VoiceInterpretationStateRepository {
  companion object {
    const val FILE_NAME = "mobile-voice-interpretation-v1.json"
    /**
     * 256 * 1024 = 262144 bytes, larger than the preferences limit because a snapshot can hold up
     * to 256 recent utterance ids.
     */
    const val MAX_FILE_BYTES = 256L * 1024L
  }

  private val captureStore = AtomicCaptureStore(context)
  private val lock = Any()

  @Throws(ErrnoException::class, IOException::class, JSONException::class)
  override fun load(sessionId: String): VoiceInterpretationSnapshot? = synchronized(lock) {
    requireSessionId(sessionId)
    val directory = captureStore.sessionDirectory(sessionId)
    val file = File(directory, FILE_NAME).absoluteFile
    // No file means nothing has been saved for this session yet, so null is returned instead of an
    // error.
    if (!file.exists()) return@synchronized null
    requirePrivateRegularFile(directory, file)
    val snapshot =
      VoiceInterpretationJson.snapshotFromJson(
        readCanonicalJson(file, MAX_FILE_BYTES)
      )
    // A file whose stored sessionId differs from the requested one is rejected with
    // IllegalArgumentException, even when it sits in this session's directory.
    require(snapshot.sessionId == sessionId) {
      "voice state belongs to another session"
    }
    snapshot
  }

  @Throws(ErrnoException::class, IOException::class, JSONException::class)
  override fun save(snapshot: VoiceInterpretationSnapshot) {
    synchronized(lock) {
      val directory = captureStore.sessionDirectory(snapshot.sessionId)
      // Save never creates the directory. If it is missing, this throws IllegalArgumentException
      // before anything is written.
      require(directory.isDirectory) { "voice state session directory is missing" }
      atomicWrite(
        directory = directory,
        destination = File(directory, FILE_NAME).absoluteFile,
        json = VoiceInterpretationJson.snapshotToJson(snapshot),
        maximumBytes = MAX_FILE_BYTES,
      )
    }
  }
}
