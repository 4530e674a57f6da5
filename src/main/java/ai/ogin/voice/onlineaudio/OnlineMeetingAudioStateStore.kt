/*
 * Persists one snapshot per capture session as a JSON file inside that session's directory, with
 * all reads and writes serialized through one lock. load reads and validates the file. mutate
 * applies a transform and writes the result atomically under strict version rules.
 * recoverInterrupted runs a loaded snapshot through the restart recovery policy and saves any
 * change through mutate.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.mobilecore.requireSessionId
import android.content.Context
import java.io.File

class OnlineMeetingAudioStateStore(context: Context) {
    private val captureStore = AtomicCaptureStore(context)
    private val lock = Any()

    /**
     * Returns null when no file exists yet. Otherwise the file must pass the private regular file
     * check, is parsed with a size cap and must name the requested session.
     */
    fun load(sessionId: String): OnlineMeetingAudioSnapshot? = synchronized(lock) {
        requireSessionId(sessionId)
        val directory = captureStore.sessionDirectory(sessionId)
        val target = File(directory, FILE_NAME).absoluteFile
        if (!target.exists()) return null
        requirePrivateRegularFile(directory, target)
        val snapshot = OnlineMeetingAudioJson.snapshotFromJson(
            readCanonicalJson(target, MAX_FILE_BYTES)
        )
        require(snapshot.sessionId == sessionId)
        snapshot
    }

    fun mutate(
        sessionId: String,
        apiLevel: Int,
        transform: (OnlineMeetingAudioSnapshot) -> OnlineMeetingAudioSnapshot
    ): OnlineMeetingAudioSnapshot = synchronized(lock) {
        requireSessionId(sessionId)
        // A session with no file starts from the initial snapshot, so the first transform must
        // return version 1.
        val current = load(sessionId) ?: OnlineMeetingAudioSnapshot.initial(sessionId, apiLevel)
        val next = transform(current)
        require(next.sessionId == sessionId)
        // The API level fixed at creation cannot change, and each write advances the version by
        // exactly one: if version 4 is loaded, the transform must return version 5 or nothing is
        // written.
        require(next.apiLevel == current.apiLevel)
        require(next.version == current.version + 1)
        val directory = captureStore.sessionDirectory(sessionId)
        // The directory must already exist, because this method does not create it.
        require(directory.isDirectory) { "capture session directory is missing" }
        val target = File(directory, FILE_NAME).absoluteFile
        atomicWrite(
            directory = directory,
            destination = target,
            json = OnlineMeetingAudioJson.snapshotToJson(next),
            maximumBytes = MAX_FILE_BYTES
        )
        next
    }

    fun recoverInterrupted(
        sessionId: String,
        apiLevel: Int
    ): OnlineMeetingAudioSnapshot? = synchronized(lock) {
        val current = load(sessionId) ?: return null
        val recovered = OnlineMeetingAudioRecoveryPolicy.afterProcessRestart(
            current = current,
            currentApiLevel = apiLevel,
            updatedEpochMs = System.currentTimeMillis()
        ) ?: return current
        // The nested mutate and load calls take the same lock again, which JVM monitors allow.
        // mutate reloads the file and checks the recovered snapshot's version against it.
        mutate(sessionId, apiLevel) { recovered }
    }

    fun sessionDirectory(sessionId: String): File =
        captureStore.sessionDirectory(sessionId)

    companion object {
        const val FILE_NAME = "mobile-online-meeting-audio-v1.json"
        // The same 64 KiB cap applies to both reading and writing.
        const val MAX_FILE_BYTES = 64L * 1024L
    }
}
