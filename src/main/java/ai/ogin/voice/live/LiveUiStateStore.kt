/*
 * Persists one snapshot per session as a small JSON file inside that session's existing capture
 * directory and reads it back. Both methods hold one lock, so within an instance a load never
 * interleaves with a save. Saving writes and syncs a temporary file, checks it, then renames it
 * over the destination. Loading accepts only a private regular file whose text equals its own
 * re-serialized JSON and whose session id matches the requested one.
 */
package ai.ogin.voice.live

import ai.ogin.voice.capture.AtomicCaptureStore
import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class LiveUiStateStore(context: Context) {
    private val captureStore = AtomicCaptureStore(context)
    private val lock = Any()

    fun save(snapshot: LiveUiSnapshot) {
        synchronized(lock) {
            val directory = captureStore.sessionDirectory(snapshot.sessionId)
            require(directory.isDirectory) {
                "LIVE session directory is missing"
            }
            val destination = File(directory, FILE_NAME)
            val bytes = snapshot.toJson().toString().toByteArray(Charsets.UTF_8)
            // Caps the encoded size at 64 KiB, the same limit load enforces, so anything saved can
            // be read back.
            require(bytes.size.toLong() in 1..MAX_FILE_BYTES)
            // Write to a synced temporary file, then rename it over the destination.
            val temporary = File.createTempFile("live-ui-", ".tmp", directory)
            try {
                FileOutputStream(temporary).use { output ->
                    output.write(bytes)
                    output.flush()
                    output.fd.sync()
                }
                requirePrivateRegularFile(directory, temporary)
                // The rename replaces the destination in one step, so a reader sees either the old
                // file or the new one, never a partial write.
                Os.rename(temporary.absolutePath, destination.absolutePath)
                requirePrivateRegularFile(directory, destination)
            } finally {
                // After a successful rename the temporary path no longer exists, so this deletes
                // only when a step before the rename threw.
                if (temporary.exists()) {
                    temporary.delete()
                }
            }
        }
    }

    fun load(sessionId: String): LiveUiSnapshot? {
        synchronized(lock) {
            val directory = captureStore.sessionDirectory(sessionId)
            val file = File(directory, FILE_NAME)
            if (!file.exists()) {
                return null
            }
            requirePrivateRegularFile(directory, file)
            require(file.length() in 1..MAX_FILE_BYTES)
            val text = file.readText(Charsets.UTF_8)
            val json = JSONObject(text)
            // Rejects any file whose text differs from what the parsed object serializes to, such
            // as one with added whitespace.
            require(json.toString() == text) {
                "LIVE UI state is not canonical JSON"
            }
            return LiveUiSnapshot.fromJson(json).also {
                require(it.sessionId == sessionId)
            }
        }
    }

    // Rejects paths outside the directory, symlinks, non-regular files and hard-linked files.
    private fun requirePrivateRegularFile(directory: File, file: File) {
        require(file.absoluteFile.parentFile == directory.absoluteFile)
        // A symlink anywhere in the path makes the canonical path differ from the absolute one.
        require(file.canonicalFile == file.absoluteFile) {
            "LIVE UI path is indirect"
        }
        // lstat describes a link itself rather than its target.
        val status = Os.lstat(file.absolutePath)
        require(OsConstants.S_ISREG(status.st_mode)) {
            "LIVE UI path is not a regular file"
        }
        require(status.st_nlink == 1L) {
            "LIVE UI file has multiple hard links"
        }
    }

    companion object {
        const val FILE_NAME = "mobile-live-ui-v1.json"
        const val MAX_FILE_BYTES = 64 * 1024L

        internal val FIELDS = setOf(
            "schema_version",
            "session_id",
            "version",
            "status",
            "caption",
            "language_tag",
            "queued_items",
            "stable_through_us"
        )
    }
}
