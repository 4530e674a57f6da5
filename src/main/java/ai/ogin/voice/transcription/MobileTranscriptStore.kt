/*
 * Persists one mobile preview transcript per capture session as a file in that session's
 * directory, and reads it back with strict validation. save normalises the text, returns any
 * artifact that already exists, and otherwise writes a synced temporary file and hands it to
 * AtomicImmutablePublisher. It then re-reads the result through load and fsyncs the directory.
 * load is the single validation path, so every returned artifact must match the snapshot's
 * session, meeting and audio hash.
 */
package ai.ogin.voice.transcription

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.AtomicImmutablePublisher
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.DurableCaptureFiles

import android.system.Os
import android.system.OsConstants

import java.io.File

import org.json.JSONObject

class MobileTranscriptStore(private val captureStore: AtomicCaptureStore) {
    private companion object {
        const val LOCALE = "ja-JP"
        const val MAX_ARTIFACT_BYTES = 1024L * 1024L
    }

    fun load(snapshot: CaptureSnapshot): MobileTranscriptArtifact? {
        val file = artifactFile(snapshot.sessionId)
        // A missing file is the only case that returns null; any other invalid state throws.
        if (!file.exists()) return null
        // Rejects empty files and anything larger than 1 MiB before reading the content into
        // memory.
        require(file.isFile && file.length() in 1..MAX_ARTIFACT_BYTES) {
            "mobile transcript artifact is invalid"
        }
        val encoded = file.readText(Charsets.UTF_8)
        val json = JSONObject(encoded)
        // Re-serialising must reproduce the stored bytes exactly.
        require(json.toString() == encoded) { "mobile transcript artifact is not canonical JSON" }
        return MobileTranscriptArtifact.fromJson(json).also {
            require(it.sessionId == snapshot.sessionId)
            require(it.meetingId == snapshot.meetingId)
            require(it.sourceAudioSha256 == snapshot.originalAudioSha256)
        }
    }

    fun save(snapshot: CaptureSnapshot, text: String): MobileTranscriptArtifact {
        // A snapshot without an original audio hash cannot have a transcript and throws here.
        val sourceSha = requireNotNull(snapshot.originalAudioSha256)
        // Replaces control characters other than tab, line feed and carriage return with spaces,
        // then collapses runs of spaces and tabs. For example, "a\t\t b" becomes "a b", while line
        // breaks are kept.
        val normalized = text
            .replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), " ")
            .replace(Regex("[ \\t]+"), " ")
            .trim()
        val artifact = MobileTranscriptArtifact(
            sessionId = snapshot.sessionId, meetingId = snapshot.meetingId,
            sourceAudioSha256 = sourceSha, text = normalized, locale = LOCALE,
            createdAtEpochMs = System.currentTimeMillis(),
        )
        val target = artifactFile(snapshot.sessionId)
        // An already published artifact is immutable and wins over the new text.
        load(snapshot)?.let { return it }
        val bytes = artifact.toJson().toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_ARTIFACT_BYTES)
        // The temporary file sits beside the target with a leading dot and a nanoTime suffix, for
        // example ".mobile-preview.json.123.part".
        val temporary = File(target.parentFile, ".${target.name}.${System.nanoTime()}.part")
        try {
            temporary.outputStream().use { stream ->
                stream.write(bytes)
                stream.flush()
                // Forces the bytes to storage before publishing, so the published content is
                // durable rather than only buffered.
                stream.fd.sync()
            }
            AtomicImmutablePublisher.publish(
                temporary, target, bytes.size.toLong(), DurableCaptureFiles.sha256(temporary),
            )
            // Reads the result back through load, so the stored file goes through the same
            // canonical and snapshot checks as any later read.
            val published = requireNotNull(load(snapshot))
            require(published == artifact || published.text.isNotBlank())
            // Syncs the directory so that the new directory entry for the artifact is also made
            // durable.
            fsyncDirectory(requireNotNull(target.parentFile))
            return published
        } finally {
            // Removes any leftover temporary file on both success and failure. The return value of
            // delete is ignored, so a file that is already gone is not an error.
            temporary.delete()
        }
    }

    private fun artifactFile(sessionId: String) =
        File(captureStore.sessionDirectory(sessionId), "mobile-preview.json")

    private fun fsyncDirectory(directory: File) {
        // Opens the directory read-only just to obtain a descriptor to fsync. The descriptor is
        // closed even if fsync throws.
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try { Os.fsync(descriptor) } finally { Os.close(descriptor) }
    }
}
