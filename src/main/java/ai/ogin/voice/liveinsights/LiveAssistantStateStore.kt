/*
 * Keeps one assistant snapshot per session as a JSON file inside the capture session directory,
 * using the shared canonical-read and atomic-write helpers. One lock serializes every load and
 * save, so a migration never interleaves with a save. Loading prefers the current file and falls
 * back to the legacy file, which it migrates forward on first read.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.mobilecore.requireSessionId
import android.content.Context
import java.io.File

class LiveAssistantStateStore(
    context: Context,
) {
    private val captureStore = AtomicCaptureStore(context)
    private val lock = Any()

    fun load(sessionId: String): LiveAssistantSnapshot? {
        synchronized(lock) {
            requireSessionId(sessionId)
            val directory = captureStore.sessionDirectory(sessionId)
            val currentFile = File(directory, FILE_NAME).absoluteFile
            if (currentFile.exists()) {
                return loadCurrent(directory, currentFile, sessionId)
            }
            // Reached only when the current file is absent; when neither file exists, the session
            // has no saved state and the result is null.
            val legacyFile = File(directory, LEGACY_FILE_NAME).absoluteFile
            if (!legacyFile.exists()) return null
            // Migrate the legacy state into the current file, then load it from there.
            requirePrivateRegularFile(directory, legacyFile)
            val legacySnapshot = LiveAssistantJson.snapshotFromLegacyJson(
                json = readCanonicalJson(legacyFile, MAX_FILE_BYTES),
            )
            // A legacy file recorded for another session is rejected before anything is written.
            require(legacySnapshot.sessionId == sessionId) {
                "assistant state belongs to another session"
            }
            atomicWrite(
                directory = directory,
                destination = currentFile,
                json = LiveAssistantJson.snapshotToJson(legacySnapshot),
                maximumBytes = MAX_FILE_BYTES,
            )
            // Reloading through loadCurrent puts the migrated file through the same file and
            // session checks as any current file. The legacy file stays on disk.
            return loadCurrent(directory, currentFile, sessionId)
        }
    }

    fun save(snapshot: LiveAssistantSnapshot) = synchronized(lock) {
        val directory = captureStore.sessionDirectory(snapshot.sessionId)
        // Save never creates the session directory, so it fails until capture has made that
        // directory.
        require(directory.isDirectory) { "assistant session directory is missing" }
        atomicWrite(
            directory = directory,
            destination = File(directory, FILE_NAME).absoluteFile,
            json = LiveAssistantJson.snapshotToJson(snapshot),
            maximumBytes = MAX_FILE_BYTES,
        )
    }

    private fun loadCurrent(
        directory: File,
        source: File,
        expectedSessionId: String,
    ): LiveAssistantSnapshot {
        // Rejects a symlink, a hard-linked file or a file outside the directory before any bytes
        // are read.
        requirePrivateRegularFile(directory, source)
        val snapshot = LiveAssistantJson.snapshotFromJson(
            json = readCanonicalJson(source, MAX_FILE_BYTES),
        )
        require(snapshot.sessionId == expectedSessionId) {
            "assistant state belongs to another session"
        }
        return snapshot
    }

    companion object {
        const val FILE_NAME = "mobile-live-assistant-v2.json"
        const val LEGACY_FILE_NAME = "mobile-live-assistant-v1.json"
        const val MAX_FILE_BYTES = 1_048_576L
    }
}
