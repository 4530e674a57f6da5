/*
 * Stores playback PCM chunks with JSON provenance sidecars and rebuilds the verified chunk list
 * from disk. commit writes and fsyncs the PCM to a temp file, hashes that file, and builds the
 * provenance record. It publishes the sidecar first and the PCM body second. reconcile starts from
 * the sidecars and keeps only those whose body matches the recorded size and hash. nextSequence
 * picks one past the highest name on disk. All three resolve and validate the directory through
 * laneDirectory.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.capture.ArtifactIntegrity
import ai.ogin.voice.capture.AtomicImmutablePublisher
import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.mobilecore.requireSessionId
import java.io.File

/**
 * Owns the large playback PCM files and their tiny provenance sidecars. Public
 * accessors expose no files until both the PCM body and the canonical sidecar
 * have atomically reached final names.
 */
class PlaybackPcmLaneStore(private val stateStore: OnlineMeetingAudioStateStore) {
    /**
     * A sidecar that fails any check inside runCatching is dropped silently, but a duplicate
     * sequence or file name among the survivors throws for the whole call.
     */
    fun reconcile(sessionId: String): List<PlaybackPcmChunkProvenance> {
        val directory = laneDirectory(sessionId)
        val provenances = directory.listFiles { file ->
            file.isFile && file.name.endsWith(PROVENANCE_SUFFIX)
        }.orEmpty()
        // This is the same ceiling as the sequence range of 0 to 86_399 enforced by nextSequence.
        require(provenances.size <= 86_400)
        return provenances.mapNotNull { file ->
            runCatching {
                requirePrivateRegularFile(directory, file)
                val provenance = OnlineMeetingAudioJson.provenanceFromJson(
                    readCanonicalJson(file, MAX_PROVENANCE_BYTES),
                )
                require(provenance.sessionId == sessionId)
                // The sidecar's own name must equal the recorded body name plus the suffix, so a
                // sidecar copied under another name is rejected.
                require(file.name == "${provenance.fileName}$PROVENANCE_SUFFIX")
                val audio = File(directory, provenance.fileName).absoluteFile
                requirePrivateRegularFile(directory, audio)
                // A body that is absent, still partial or altered fails this check, and its chunk
                // is left out.
                require(
                    ArtifactIntegrity.matches(audio, provenance.byteCount, provenance.sha256),
                )
                provenance
            }.getOrNull()
        }.sortedBy { it.sequence }
            .also { loaded ->
                require(loaded.map { it.sequence }.distinct().size == loaded.size)
                require(loaded.map { it.fileName }.distinct().size == loaded.size)
            }
    }

    /**
     * Example: if only playback-0000000004.pcm.provenance.json exists, highest is 4 and the result
     * is 5. An empty directory gives -1 and so 0. Only ten-digit names matching RESERVED_NAME
     * count.
     */
    fun nextSequence(sessionId: String): Long {
        val directory = laneDirectory(sessionId)
        // Both PCM bodies and their sidecars reserve a sequence number.
        val highest = directory.listFiles().orEmpty()
            .asSequence()
            .mapNotNull { file ->
                RESERVED_NAME.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
            }
            .maxOrNull() ?: -1L
        val next = Math.addExact(highest, 1L)
        // Once sequence 86_399 is used, every later call throws.
        require(next < 86_400L)
        return next
    }

    fun commit(
        sessionId: String,
        sequence: Long,
        pcm: ByteArray,
        length: Int,
        startOffsetUs: Long,
        wallClockEpochMs: Long,
        sampleRateHz: Int,
        channelCount: Int,
        consentEpochMs: Long,
    ): PlaybackPcmChunkProvenance {
        // length must cover whole frames of 16-bit samples. For stereo that means a multiple of 4,
        // so 4096 bytes give 1024 frames.
        require(length in 1..pcm.size && length % (channelCount * 2) == 0)
        val directory = laneDirectory(sessionId)
        val audioName = PlaybackPcmChunkProvenance.fileNameFor(sequence)
        val destination = File(directory, audioName).absoluteFile
        val temporary = File.createTempFile("playback-pcm-", ".part", directory)
        var temporaryProvenance: File? = null
        try {
            temporary.outputStream().use {
                it.write(pcm, 0, length)
                it.flush()
                // The sync forces the bytes to storage before the file is hashed and published.
                it.fd.sync()
            }
            requirePrivateRegularFile(directory, temporary)
            val frameCount = length / (channelCount * 2L)
            // The hash is taken from the file on disk, so the provenance describes what was
            // actually written.
            val temporaryHash = DurableCaptureFiles.sha256(temporary)
            val provenance = PlaybackPcmChunkProvenance(
                sessionId = sessionId,
                sequence = sequence,
                fileName = audioName,
                byteCount = length.toLong(),
                frameCount = frameCount,
                startOffsetUs = startOffsetUs,
                wallClockEpochMs = wallClockEpochMs,
                sha256 = temporaryHash,
                sampleRateHz = sampleRateHz,
                channelCount = channelCount,
                consentEpochMs = consentEpochMs,
            )
            val provenanceBytes = OnlineMeetingAudioJson.provenanceToJson(provenance)
                .toString().toByteArray(Charsets.UTF_8)
            // A sidecar larger than MAX_PROVENANCE_BYTES could never be read back by reconcile.
            require(
                provenanceBytes.size in 1..MAX_PROVENANCE_BYTES.toInt(),
            )
            val temporaryMetadata = File.createTempFile(
                "playback-provenance-",
                ".part",
                directory,
            )
            temporaryProvenance = temporaryMetadata
            temporaryMetadata.outputStream().use {
                it.write(provenanceBytes)
                it.flush()
                it.fd.sync()
            }
            val metadataDestination = File(
                directory,
                PlaybackPcmChunkProvenance.provenanceFileNameFor(sequence),
            ).absoluteFile
            // The sidecar goes first. A crash before the body is published leaves a sidecar that
            // reconcile drops but whose name still reserves the sequence in nextSequence.
            AtomicImmutablePublisher.publish(
                temporary = temporaryMetadata,
                target = metadataDestination,
                expectedSize = provenanceBytes.size.toLong(),
                expectedSha256 = DurableCaptureFiles.sha256(temporaryMetadata),
            )
            // Once published, the metadata temp path must no longer be deleted by the catch block.
            temporaryProvenance = null
            AtomicImmutablePublisher.publish(
                temporary = temporary,
                target = destination,
                expectedSize = provenance.byteCount,
                expectedSha256 = provenance.sha256,
            )
            // Any temp file the publish step left behind is removed.
            if (temporary.exists()) temporary.delete()
            return provenance
        } catch (throwable: Throwable) {
            // On any failure both temp files are removed and the error is rethrown. A sidecar that
            // was already published stays.
            if (temporary.exists()) temporary.delete()
            temporaryProvenance?.takeIf(File::exists)?.delete()
            throw throwable
        }
    }

    /**
     * The directory is created on first use. It must sit directly under the session directory and
     * resolve canonically to itself, so a symlinked lane directory is rejected.
     */
    fun laneDirectory(sessionId: String): File {
        requireSessionId(sessionId)
        val sessionDirectory = stateStore.sessionDirectory(sessionId)
        require(sessionDirectory.isDirectory)
        val directory = File(sessionDirectory, DIRECTORY_NAME).absoluteFile
        require(directory.parentFile == sessionDirectory.absoluteFile)
        if (!directory.exists() && !directory.mkdir()) {
            throw IllegalArgumentException("playback lane directory could not be created")
        }
        require(directory.isDirectory && directory.canonicalFile == directory.absoluteFile)
        return directory
    }

    companion object {
        const val DIRECTORY_NAME = "playback-audio"
        const val PROVENANCE_SUFFIX = ".provenance.json"
        const val MAX_PROVENANCE_BYTES = 16_384L
        private val RESERVED_NAME = Regex(
            """playback-([0-9]{10})\.pcm(?:\.provenance\.json)?""",
        )
    }
}
