/*
 * Keeps a per-session, append-only record of the transcript segments that the live snapshot marks
 * STABLE, stored as canonical JSON in the capture store's session directory. mergeStable reads the
 * stored revision through load, folds in the snapshot's stable segments, and calls publish only
 * when something changed. It then reads the file back to confirm it. load checks the session id,
 * file type, link count, size and JSON form before decoding, so every read goes through the same
 * gate, including the one after a write.
 */
package ai.ogin.voice.live

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.history.db.sha256
import ai.ogin.voice.mobilecore.LiveSegmentStability
import ai.ogin.voice.mobilecore.LiveTranscriptionSessionSnapshot

import android.system.Os
import android.system.OsConstants

import java.io.File

import org.json.JSONObject

class VerifiedLiveTranscriptStore(
    private val captureStore: AtomicCaptureStore,
) {
    /**
     * Returns the stored revision, updated or unchanged; null only when the snapshot has no stable
     * segments and no file exists yet.
     */
    fun mergeStable(snapshot: LiveTranscriptionSessionSnapshot): VerifiedLiveTranscriptRevision? {
        val stable = snapshot.transcript.recentSegments
            .filter { it.stability == LiveSegmentStability.STABLE }
            .map { segment ->
                VerifiedLiveTranscriptSegment(
                    segmentId = segment.segmentId,
                    revision = segment.revision,
                    startMonotonicUs = segment.startMonotonicUs,
                    endMonotonicUs = segment.endMonotonicUs,
                    text = segment.text,
                    textSha256 = sha256(segment.text.toByteArray(Charsets.UTF_8)),
                )
            }
        // With no stable segments the stored state cannot change, so the file is returned as it is
        // and nothing is written.
        if (stable.isEmpty()) {
            return load(snapshot.sessionId)
        }

        val current = load(snapshot.sessionId)
        // Keyed by segmentId, so a segment sent again replaces itself instead of being duplicated;
        // the final order comes from the sort, not from insertion.
        val byIdentity = linkedMapOf<String, VerifiedLiveTranscriptSegment>()
        current?.segments?.forEach { byIdentity[it.segmentId] = it }
        stable.forEach { candidate ->
            val existing = byIdentity[candidate.segmentId]
            // A segment already stored may only come back identical (same revision, times, text
            // and hash); any difference throws instead of overwriting.
            require(existing == null || existing == candidate) {
                "stable LIVE transcript changed after persistence"
            }
            byIdentity[candidate.segmentId] = candidate
        }
        val revision = VerifiedLiveTranscriptRevision(
            sessionId = snapshot.sessionId,
            sourceLiveVersion = maxOf(snapshot.version, current?.sourceLiveVersion ?: 0L),
            stableThroughMonotonicUs = maxOf(
                snapshot.transcript.stableThroughMonotonicUs,
                current?.stableThroughMonotonicUs ?: 0L,
            ),
            segments = byIdentity.values.sortedWith(VerifiedLiveTranscriptRevision.ordering),
        )
        // When the merged revision equals the stored one, no write happens.
        if (current == revision) return current
        publish(revision)
        // Reading back through load applies the same checks as any later reader and confirms that
        // the file decodes to exactly what was merged.
        return requireNotNull(load(snapshot.sessionId)).also {
            require(it == revision)
        }
    }

    fun load(sessionId: String): VerifiedLiveTranscriptRevision? {
        // Anything but the fixed id pattern is rejected before it is used to build a path.
        require(sessionId.matches(Regex("session-[0-9a-f]{32}")))
        val file = file(sessionId)
        if (!file.exists()) return null
        val stat = Os.lstat(file.absolutePath)
        // lstat does not follow links, so a symlink fails S_ISREG; only a regular file with a
        // single hard link is read.
        require(OsConstants.S_ISREG(stat.st_mode) && stat.st_nlink == 1L)
        // Empty files and files over 4 MiB are rejected before any reading.
        require(stat.st_size in 1..MAX_ARTIFACT_BYTES)
        val encoded = file.readText(Charsets.UTF_8)
        // Only canonical JSON (identical after re-serialisation) is accepted.
        require(JSONObject(encoded).toString() == encoded)
        return VerifiedLiveTranscriptRevision.fromJson(JSONObject(encoded)).also {
            // Rejects a file whose content names a different session.
            require(it.sessionId == sessionId)
        }
    }

    // Writes to a temporary file, renames it over the target and syncs the directory.
    private fun publish(revision: VerifiedLiveTranscriptRevision) {
        val file = file(revision.sessionId)
        val payload = revision.toJson().toString().toByteArray(Charsets.UTF_8)
        // Same limit that load enforces, so anything written can be read back.
        require(payload.size <= MAX_ARTIFACT_BYTES)
        // The temporary file sits in the same directory as the target, so the rename stays on one
        // filesystem; the nanoTime suffix gives each write its own name.
        val temporary = File(file.parentFile, ".${file.name}.${System.nanoTime()}.part")
        try {
            temporary.outputStream().use { stream ->
                stream.write(payload)
                stream.flush()
                // Data is synced before the rename, so the target name never points at content
                // that has not yet reached disk.
                stream.fd.sync()
            }
            Os.rename(temporary.absolutePath, file.absolutePath)
            val directory = Os.open(
                requireNotNull(file.parentFile).absolutePath,
                OsConstants.O_RDONLY,
                0,
            )
            try {
                // Syncing the directory makes the rename itself durable.
                Os.fsync(directory)
            } finally {
                Os.close(directory)
            }
        } finally {
            // After a successful rename the temporary path no longer exists, so this only removes
            // leftovers from a failed write.
            temporary.delete()
        }
    }

    private fun file(sessionId: String): File =
        File(captureStore.sessionDirectory(sessionId), FILE_NAME)

    companion object {
        const val FILE_NAME = "verified-live-transcript-v1.json"
        const val MAX_ARTIFACT_BYTES = 4L * 1024L * 1024L
    }
}
