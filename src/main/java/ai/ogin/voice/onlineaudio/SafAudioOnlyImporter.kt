/*
 * Copies the audio track of a content document the user picked into a standalone MPEG-4 file under
 * a session's import directory, without re-encoding it. import checks the URI and the declared
 * type, then reads the first audio track with MediaExtractor and writes its samples into a temp
 * file with MediaMuxer, enforcing size and timestamp limits along the way. The finished file is
 * reopened to confirm it holds only audio tracks, then hashed and published: the provenance JSON
 * first, then the audio under a name derived from its digest. The outer finally stops and releases
 * any muxer still open and removes the temp file, on success or failure.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.capture.AtomicImmutablePublisher
import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.mobilecore.requireSessionId
import android.content.ContentResolver
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Keeps no state between calls; each import works only on its own temp files inside the session's
 * import directory.
 */
class SafAudioOnlyImporter(
    private val contentResolver: ContentResolver,
    private val stateStore: OnlineMeetingAudioStateStore,
) {
    /**
     * Returns the published artifact's metadata. Refused documents throw
     * AudioOnlyImportUnsupportedException, while failed require checks throw
     * IllegalArgumentException.
     */
    fun import(
        sessionId: String,
        source: Uri,
    ): AudioOnlyImportArtifact {
        requireSessionId(sessionId)
        // Only content-scheme URIs pass, so file or other schemes are refused before the resolver
        // is queried.
        require(source.scheme == "content") { "SAF content URI is required" }
        // An absent, over-long or malformed declared type becomes application/octet-stream, which
        // is allowed through so that the track scan decides. For example, "Audio/MPEG" lowercases
        // to "audio/mpeg" and matches the pattern.
        val declaredMimeType =
            contentResolver.getType(source)
                ?.lowercase(Locale.ROOT)
                ?.takeIf { it.length <= MAX_MIME_TYPE_CHARS && MIME_TYPE.matches(it) }
                ?: "application/octet-stream"
        if (
            declaredMimeType != "application/octet-stream" &&
            !declaredMimeType.startsWith("audio/") &&
            !declaredMimeType.startsWith("video/")
        ) {
            throw AudioOnlyImportUnsupportedException("selected document is not audio or video")
        }

        val outputDirectory = importDirectory(sessionId)
        // The temp file is created in the same directory as the final file, and its .part suffix
        // marks it as unfinished.
        val outputTemp = File.createTempFile("audio-only-import-", ".m4a.part", outputDirectory)
        var muxer: MediaMuxer? = null
        // Tells the outer finally whether stop is still owed; it is cleared as soon as the normal
        // path has stopped the muxer.
        var muxerStarted = false
        return try {
            contentResolver.openAssetFileDescriptor(source, "r").use { descriptor ->
                if (descriptor == null) {
                    throw AudioOnlyImportUnsupportedException("selected document cannot be opened")
                }
                // A negative length means the length is unknown, and it passes this check because
                // it is below the limit.
                if (descriptor.length > MAX_INPUT_BYTES) {
                    throw AudioOnlyImportUnsupportedException("selected document is oversized")
                }
                val inputLength = descriptor.length
                val extractor = MediaExtractor()
                try {
                    // With a known length, only that byte range starting at startOffset is read;
                    // with an unknown length, the whole descriptor is handed over.
                    if (inputLength >= 0) {
                        extractor.setDataSource(
                            descriptor.fileDescriptor,
                            descriptor.startOffset,
                            inputLength,
                        )
                    } else {
                        extractor.setDataSource(descriptor.fileDescriptor)
                    }
                    // Picks the lowest-index audio track, so video and any other tracks are never
                    // selected and never copied.
                    val sourceAudioTrack =
                        (0 until extractor.trackCount).firstOrNull { index ->
                            extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                                ?.lowercase(Locale.ROOT)
                                ?.startsWith("audio/") == true
                        } ?: throw AudioOnlyImportUnsupportedException("selected document has no audio track")
                    val sourceFormat = extractor.getTrackFormat(sourceAudioTrack)
                    val trackMimeType =
                        sourceFormat.getString(MediaFormat.KEY_MIME)
                            ?.lowercase(Locale.ROOT)
                            ?: throw AudioOnlyImportUnsupportedException("audio track MIME type is missing")
                    // The track's own type is checked here, independently of the type the document
                    // declared.
                    requireAudioMimeType(trackMimeType)

                    extractor.selectTrack(sourceAudioTrack)
                    // The muxer is created only after a usable track is found, so the earlier
                    // failures leave nothing to stop.
                    muxer = MediaMuxer(outputTemp.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    val outputTrack = muxer.addTrack(sourceFormat)
                    muxer.start()
                    // Set right after start, so any throw inside the copy loop makes the outer
                    // finally call stop.
                    muxerStarted = true
                    // Uses the track's declared maximum input size, or 512 KiB when it is missing,
                    // clamped to 64 KiB–4 MiB. A declared 8192, for example, becomes 65536.
                    val bufferCapacity =
                        optionalInt(sourceFormat, MediaFormat.KEY_MAX_INPUT_SIZE)
                            .coerceIn(MIN_SAMPLE_BUFFER_BYTES, MAX_SAMPLE_BUFFER_BYTES)
                    val sampleBuffer = ByteBuffer.allocateDirect(bufferCapacity)
                    val info = MediaCodec.BufferInfo()
                    var outputSampleCount = 0L
                    while (true) {
                        // Resets position and limit before each sample, because readSampleData
                        // writes from offset 0.
                        sampleBuffer.clear()
                        val sampleSize = extractor.readSampleData(sampleBuffer, 0)
                        // A negative size means the extractor has no more samples.
                        if (sampleSize < 0) break
                        val presentationTimeUs = extractor.sampleTime
                        // Any timestamp outside 0 to 4 hours refuses the whole import;
                        // 14_400_000_001 µs, for example, fails.
                        if (
                            presentationTimeUs < 0 ||
                            presentationTimeUs > MAX_IMPORT_DURATION_US
                        ) {
                            throw AudioOnlyImportUnsupportedException("audio track duration is unsupported")
                        }
                        val extractorFlags = extractor.sampleFlags
                        if ((extractorFlags and MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                            throw AudioOnlyImportUnsupportedException("encrypted audio is unsupported")
                        }
                        // Only the sync and partial-frame bits are carried over as MediaCodec
                        // buffer flags; other extractor bits are dropped.
                        var codecFlags = 0
                        if ((extractorFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            codecFlags = codecFlags or MediaCodec.BUFFER_FLAG_KEY_FRAME
                        }
                        if ((extractorFlags and MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
                            codecFlags = codecFlags or MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
                        }
                        info.set(0, sampleSize, presentationTimeUs, codecFlags)
                        muxer.writeSampleData(outputTrack, sampleBuffer, info)
                        // The file size is checked only on every 128th sample, so the temp file
                        // can grow past the limit by up to 127 samples. The size check after
                        // muxing catches that.
                        outputSampleCount++
                        if (outputSampleCount % OUTPUT_SIZE_CHECK_INTERVAL == 0L &&
                            outputTemp.length() > MAX_OUTPUT_BYTES
                        ) {
                            throw AudioOnlyImportUnsupportedException("audio-only output is oversized")
                        }
                        if (!extractor.advance()) break
                    }
                    // A track that yields no samples is refused instead of producing an empty
                    // container.
                    if (outputSampleCount == 0L) {
                        throw AudioOnlyImportUnsupportedException("audio track is empty")
                    }
                    muxer.stop()
                    // Cleared right after stop, and muxer is nulled after release, so the outer
                    // finally neither stops nor releases it a second time.
                    muxerStarted = false
                    muxer.release()
                    muxer = null
                    // Reopens the finished file before it is sized or hashed, so a non-audio track
                    // never reaches publishing.
                    validateAudioOnlyOutput(outputTemp)
                } finally {
                    // The extractor is local to this block, so it is released here on both success
                    // and failure.
                    extractor.release()
                }

                val outputLength = outputTemp.length()
                // Bounds the final size to 1 byte–512 MiB, which also catches overshoot that
                // slipped between the periodic checks.
                if (outputLength !in 1..MAX_OUTPUT_BYTES) {
                    throw AudioOnlyImportUnsupportedException("audio-only output size is unsupported")
                }
                // The first 20 characters of the digest form the file name, so identical output
                // always gets the same name.
                val digest = DurableCaptureFiles.sha256(outputTemp)
                val artifact =
                    AudioOnlyImportArtifact(
                        fileName = "saf-audio-${digest.take(20)}.m4a",
                        byteCount = outputTemp.length(),
                        sha256 = digest,
                        audioMimeType = "audio/mp4",
                        importedAtEpochMs = System.currentTimeMillis(),
                    )
                // Provenance is published before the audio, so any published audio file already
                // has its provenance beside it.
                publishProvenanceFirst(
                    directory = outputDirectory,
                    artifact = artifact,
                    inputMimeType = declaredMimeType,
                    importedAtEpochMs = artifact.importedAtEpochMs,
                )
                val outputFile = File(outputDirectory, artifact.fileName).absoluteFile
                AtomicImmutablePublisher.publish(
                    temporary = outputTemp,
                    target = outputFile,
                    expectedSize = artifact.byteCount,
                    expectedSha256 = artifact.sha256,
                )
                artifact
            }
        } finally {
            // stop is attempted only for a muxer that started and was never stopped; runCatching
            // keeps cleanup errors from hiding the original failure.
            if (muxerStarted) {
                runCatching { muxer?.stop() }
            }
            runCatching { muxer?.release() }
            // Removes the temp file if it is still present, whether the import succeeded or
            // failed.
            if (outputTemp.exists()) {
                outputTemp.delete()
            }
        }
    }

    /**
     * Fails on an output with no tracks, a track with no MIME type, or any track that is not
     * audio.
     */
    private fun validateAudioOnlyOutput(file: File) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            // An output with no tracks throws IllegalArgumentException rather than the unsupported
            // exception.
            require(extractor.trackCount > 0)
            for (index in 0 until extractor.trackCount) {
                val mimeType =
                    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                        ?.lowercase(Locale.ROOT)
                        ?: throw AudioOnlyImportUnsupportedException("output track MIME type is missing")
                if (!mimeType.startsWith("audio/")) {
                    throw AudioOnlyImportUnsupportedException("video track reached audio-only output")
                }
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Writes the provenance JSON to a temp file, syncs it, and publishes it as
     * "<fileName>.provenance.json" next to the audio.
     */
    private fun publishProvenanceFirst(
        directory: File,
        artifact: AudioOnlyImportArtifact,
        inputMimeType: String,
        importedAtEpochMs: Long,
    ) {
        val provenance = OnlineMeetingAudioJson.importProvenanceToJson(
            artifact,
            inputMimeType,
            importedAtEpochMs,
        ).toString().toByteArray(Charsets.UTF_8)
        // The encoded provenance must be 1 byte to 16 KiB.
        require(provenance.size in 1..MAX_PROVENANCE_BYTES)
        val provenanceTemp = File.createTempFile("audio-only-import-provenance-", ".part", directory)
        try {
            FileOutputStream(provenanceTemp).use { output ->
                output.write(provenance)
                output.flush()
                // Forces the bytes to storage before the file is hashed and published.
                output.fd.sync()
            }
            AtomicImmutablePublisher.publish(
                temporary = provenanceTemp,
                target = File(directory, "${artifact.fileName}.provenance.json").absoluteFile,
                expectedSize = provenance.size.toLong(),
                expectedSha256 = DurableCaptureFiles.sha256(provenanceTemp),
            )
        } finally {
            if (provenanceTemp.exists()) provenanceTemp.delete()
        }
    }

    /**
     * Returns the import subdirectory, creating it if needed, and refuses anything that is not a
     * plain direct child of the session directory.
     */
    private fun importDirectory(sessionId: String): File {
        val root = stateStore.sessionDirectory(sessionId)
        require(root.isDirectory)
        val directory = File(root, DIRECTORY_NAME).absoluteFile
        require(directory.parentFile == root.absoluteFile)
        // mkdir creates only one level; the require above already guarantees the session directory
        // exists.
        if (!directory.exists() && !directory.mkdir()) {
            throw IllegalArgumentException("Failed requirement.")
        }
        // Requiring the canonical path to equal the absolute path refuses a directory reached
        // through a symbolic link.
        require(directory.isDirectory && directory.canonicalFile == directory.absoluteFile)
        return directory
    }

    /**
     * Falls back to 512 KiB when the key is missing or when getInteger throws because the stored
     * value is not an integer.
     */
    private fun optionalInt(format: MediaFormat, key: String): Int =
        if (format.containsKey(key)) {
            runCatching { format.getInteger(key) }.getOrDefault(DEFAULT_SAMPLE_BUFFER_BYTES)
        } else {
            DEFAULT_SAMPLE_BUFFER_BYTES
        }

    companion object {
        const val DIRECTORY_NAME = "imported-online-audio"
        // Inputs may contain video, so the limit bounds the selected document before audio muxing.
        const val MAX_INPUT_BYTES = 512L * 1024L * 1024L
        /**
         * 512 MiB, the same bound as the input.
         */
        const val MAX_OUTPUT_BYTES = 512L * 1024L * 1024L
        /**
         * Four hours in microseconds, which is 14_400_000_000.
         */
        const val MAX_IMPORT_DURATION_US = 4L * 60L * 60L * 1_000_000L
        const val MAX_MIME_TYPE_CHARS = 100
        const val MAX_PROVENANCE_BYTES = 16L * 1024L
        const val MIN_SAMPLE_BUFFER_BYTES = 64 * 1024
        const val MAX_SAMPLE_BUFFER_BYTES = 4 * 1024 * 1024
        const val DEFAULT_SAMPLE_BUFFER_BYTES = 512 * 1024
        /**
         * The number of samples written between file-size checks.
         */
        const val OUTPUT_SIZE_CHECK_INTERVAL = 128L
        /**
         * Accepts lowercase characters only, so it is applied after lowercasing.
         */
        private val MIME_TYPE = Regex("[a-z0-9.+_-]+/[a-z0-9.+_-]+")
    }
}
