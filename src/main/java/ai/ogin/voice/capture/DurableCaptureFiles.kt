/*
 * Stores captured 16-bit PCM as immutable numbered chunk files, each with a JSON metadata file.
 * After a restart it rebuilds and checks the chunk timeline, and at the end it assembles one WAV
 * or RF64 original from the chunks. Every file is written to a dot-prefixed .part temp file,
 * synced, and published without replacing an existing file. If a target already exists, it must
 * match byte for byte or the call fails. commit writes the PCM file before its metadata. reconcile
 * repairs a chunk whose metadata is missing when it can and checks the whole sequence. finalize
 * runs reconcile, then hashes the expected original before writing it so the result can be
 * verified.
 */
package ai.ogin.voice.capture

import android.system.Os
import android.system.OsConstants
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.ArrayList
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * All paths come from store; the class keeps no state of its own, so the sequence number and
 * running byte total come only from the snapshot the caller passes.
 */
class DurableCaptureFiles(private val store: AtomicCaptureStore) {
    /**
     * Writes chunk snapshot.nextSequence and returns its record. Repeating a call with identical
     * bytes and wall clock succeeds without writing, while any difference fails. PCM goes to disk
     * before metadata, so a crash between the two leaves a PCM file without JSON, which reconcile
     * handles.
     */
    fun commit(
        snapshot: CaptureSnapshot,
        bytes: ByteArray,
        wallClockEpochMs: Long,
        clipGuardActivationCount: Long = 0,
    ): ChunkRecord {
        val sampleRate = snapshot.sampleRateHz ?: throw IllegalArgumentException("Required value was null.")
        val channelCount = snapshot.channelCount ?: throw IllegalArgumentException("Required value was null.")
        val fingerprint = snapshot.deviceFingerprint ?: throw IllegalArgumentException("Required value was null.")
        // Samples are 16-bit, so stereo gives 4 bytes per frame and mono gives 2.
        val bytesPerFrame = channelCount * 2
        // With 4 bytes per frame, a 4002-byte chunk is rejected because it ends mid-frame.
        require(bytes.isNotEmpty() && bytes.size % bytesPerFrame == 0) { "PCM chunk is empty or frame-truncated" }
        val sequence = snapshot.nextSequence
        // Zero-padded to eight digits, so sequence 7 becomes 00000007.pcm and name order matches
        // numeric order when reconcile sorts by name.
        val fileName = "%08d.pcm".format(Locale.ROOT, sequence)
        val chunkDirectory = store.chunksDirectory(snapshot.sessionId)
        val pcmFile = File(chunkDirectory, fileName)
        val pcmSha256 = Sha256.bytes(bytes)
        // A PCM file left by an earlier attempt is reused only if its length and SHA-256 equal the
        // new bytes.
        if (pcmFile.exists()) {
            require(pcmFile.length() == bytes.size.toLong() && sha256(pcmFile) == pcmSha256) {
                "immutable chunk collision"
            }
        } else {
            publishNewFile(pcmFile, bytes)
        }
        val frames = bytes.size / bytesPerFrame
        // Both offsets start from snapshot.totalPcmBytes, the durable byte count before this
        // chunk.
        val startOffsetUs = CaptureOffset.fromPcmBytes(
            persistedBytes = snapshot.totalPcmBytes,
            bufferedBytes = 0,
            bytesPerFrame = bytesPerFrame,
            sampleRateHz = sampleRate,
        )
        val endOffsetUs = CaptureOffset.fromPcmBytes(
            persistedBytes = snapshot.totalPcmBytes,
            bufferedBytes = bytes.size,
            bytesPerFrame = bytesPerFrame,
            sampleRateHz = sampleRate,
        )
        val record = ChunkRecord(
            sequence = sequence,
            fileName = fileName,
            byteCount = bytes.size.toLong(),
            frameCount = frames.toLong(),
            startOffsetUs = startOffsetUs,
            wallClockEpochMs = wallClockEpochMs,
            sha256 = pcmSha256,
            sampleRateHz = sampleRate,
            channelCount = channelCount,
            deviceFingerprint = fingerprint,
            softwareMuteIntervals = clipMuteIntervals(snapshot.softwareMuteIntervals, startOffsetUs, endOffsetUs),
            clipGuardActivationCount = clipGuardActivationCount,
        )
        val metadataFile = File(chunkDirectory, "%08d.json".format(Locale.ROOT, sequence))
        if (metadataFile.exists()) {
            require(metadataFile.isFile && metadataFile.length() in 1..MAX_CHUNK_METADATA_BYTES) {
                "chunk metadata is empty or oversized"
            }
            // The existing text must survive a parse and reserialize unchanged, so only JSON in
            // the exact form this class writes is accepted.
            val existingText = metadataFile.readText(Charsets.UTF_8)
            val existing = JSONObject(existingText)
            require(existing.toString() == existingText) { "chunk metadata is not canonical JSON" }
            // capturedAtMs is part of the comparison, so a retry with a different wall clock is
            // rejected.
            require(ChunkRecord.fromJson(existing) == record) { "immutable chunk metadata collision" }
        } else {
            publishNewFile(metadataFile, record.toJson().toString().toByteArray(Charsets.UTF_8))
        }
        return record
    }

    /** Re-checks a chunk already recorded in the snapshot against its PCM and metadata files on disk. */
    fun verifyCommittedChunk(snapshot: CaptureSnapshot, expected: ChunkRecord): VerifiedCommittedChunk {
        require(snapshot.sessionId.isNotBlank())
        // The snapshot must be the one taken right after this chunk: expected sequence 5 requires
        // nextSequence 6.
        require(snapshot.nextSequence == expected.sequence + 1)
        require(snapshot.totalPcmBytes >= expected.byteCount)
        require(snapshot.sampleRateHz == expected.sampleRateHz)
        require(snapshot.channelCount == expected.channelCount)
        require(snapshot.deviceFingerprint == expected.deviceFingerprint)

        val sessionDirectory = store.sessionDirectory(snapshot.sessionId)
        val chunkDirectory = File(sessionDirectory, "chunks")
        require(chunkDirectory.isDirectory) { "committed chunk directory is missing" }
        val pcmFile = File(chunkDirectory, expected.fileName)
        val metadataFile = File(
            chunkDirectory,
            "%08d.json".format(Locale.ROOT, expected.sequence),
        )
        // The PCM size is checked here before the more costly hash at the next steps.
        requireRegularPrivateFile(chunkDirectory, pcmFile, expectedBytes = expected.byteCount)
        requireRegularPrivateFile(chunkDirectory, metadataFile, expectedBytes = null)
        require(metadataFile.length() in 1..MAX_CHUNK_METADATA_BYTES)
        require(sha256(pcmFile) == expected.sha256) { "committed PCM hash changed" }
        val metadataText = metadataFile.readText(Charsets.UTF_8)
        val metadata = JSONObject(metadataText)
        require(metadata.toString() == metadataText) { "chunk metadata is not canonical JSON" }
        require(ChunkRecord.fromJson(metadata) == expected) { "chunk metadata changed" }
        return VerifiedCommittedChunk(
            record = expected,
            metadataSha256 = sha256(metadataFile),
        )
    }

    /**
     * Walks the durable chunks in order. It quarantines leftover .part files, checks or rebuilds
     * each chunk's metadata, and requires a gap-free sequence and timeline. It then sums bytes,
     * frames and clip-guard counts, and merges the per-chunk mute intervals.
     */
    fun reconcile(snapshot: CaptureSnapshot): ReconciledChunks {
        val chunkDirectory = store.chunksDirectory(snapshot.sessionId)
        quarantinePartialFiles(snapshot.sessionId, chunkDirectory)
        // Only names of exactly eight digits plus .pcm are counted, so temp files and metadata are
        // skipped.
        val pcmFiles = chunkDirectory.listFiles { file -> file.isFile && file.name.matches(Regex("[0-9]{8}\\.pcm")) }
            .orEmpty()
            .sortedBy { it.name }
        val sampleRate = snapshot.sampleRateHz
            ?: throw IllegalArgumentException("recording sample rate is missing")
        val channelCount = snapshot.channelCount
            ?: throw IllegalArgumentException("recording channel count is missing")
        val fingerprint = snapshot.deviceFingerprint
            ?: throw IllegalArgumentException("input provenance is missing")
        val bytesPerFrame = channelCount * 2
        val chunks = ArrayList<ChunkRecord>()
        var frames = 0L
        pcmFiles.forEachIndexed { index, pcmFile ->
            val sequence = pcmFile.name.substringBefore('.').toLong()
            // Numbering must start at 1 with no holes; if 00000003.pcm is missing, the check fails
            // at 00000004.pcm.
            require(sequence == index + 1L) { "durable chunk sequence has a gap" }
            require(pcmFile.length() > 0 && pcmFile.length() % bytesPerFrame == 0L) {
                "durable chunk is empty or frame-truncated"
            }
            val metadataFile = File(chunkDirectory, "%08d.json".format(Locale.ROOT, sequence))
            val pcmSha256 = sha256(pcmFile)
            // Existing metadata must agree with the PCM file on sequence, name, size, hash, frame
            // count, format and device.
            val record = if (metadataFile.isFile) {
                require(metadataFile.length() in 1..MAX_CHUNK_METADATA_BYTES) {
                    "chunk metadata is empty or oversized"
                }
                val metadataText = metadataFile.readText(Charsets.UTF_8)
                val metadata = JSONObject(metadataText)
                require(metadata.toString() == metadataText) { "chunk metadata is not canonical JSON" }
                ChunkRecord.fromJson(metadata).also { record ->
                    require(record.sequence == sequence && record.fileName == pcmFile.name)
                    require(record.byteCount == pcmFile.length() && record.sha256 == pcmSha256)
                    require(record.frameCount == pcmFile.length() / bytesPerFrame)
                    require(record.sampleRateHz == sampleRate && record.channelCount == channelCount)
                    require(record.deviceFingerprint == fingerprint)
                }
            } else {
                // The third argument is true only when the last mute interval is still open.
                val olderProcessingIsCleanlyRebuildable =
                    MissingChunkMetadataPolicy.canRebuildExactly(
                        snapshot.digitalGainDb,
                        snapshot.softwareMuteEnabled,
                        snapshot.softwareMuteIntervals.lastOrNull()?.let { it.endOffsetUs == null } == true,
                    )
                require(olderProcessingIsCleanlyRebuildable) {
                    "processed PCM metadata is missing; processing provenance cannot be reconstructed"
                }
                // Offsets come from the running frame count: 96000 earlier frames at 48000 Hz give
                // 2,000,000 µs.
                val startOffsetUs = frames * 1_000_000L / sampleRate
                val chunkEndUs = (frames + pcmFile.length() / bytesPerFrame) * 1_000_000L / sampleRate
                ChunkRecord(
                    sequence = sequence,
                    fileName = pcmFile.name,
                    byteCount = pcmFile.length(),
                    frameCount = pcmFile.length() / bytesPerFrame,
                    startOffsetUs = frames * 1_000_000L / sampleRate,
                    wallClockEpochMs = pcmFile.lastModified(),
                    sha256 = pcmSha256,
                    sampleRateHz = sampleRate,
                    channelCount = channelCount,
                    deviceFingerprint = fingerprint,
                    softwareMuteIntervals = clipMuteIntervals(
                        snapshot.softwareMuteIntervals,
                        startOffsetUs,
                        chunkEndUs,
                    ),
                    recoveredMetadata = true,
                ).also { record ->
                    publishNewFile(metadataFile, record.toJson().toString().toByteArray(Charsets.UTF_8))
                }
            }
            // Each chunk must start exactly where the previous one ended on the frame-based
            // timeline.
            require(record.startOffsetUs == frames * 1_000_000L / sampleRate) { "chunk timeline is not contiguous" }
            val timelineEndUs = (frames + record.frameCount) * 1_000_000L / sampleRate
            // Every interval must be closed and lie within this chunk's span; an open interval
            // fails requireNotNull.
            require(record.softwareMuteIntervals.all { interval ->
                interval.startOffsetUs >= record.startOffsetUs &&
                    requireNotNull(interval.endOffsetUs) <= timelineEndUs
            }) { "chunk software mute provenance escaped chunk timeline" }
            chunks.add(record)
            // addExact throws ArithmeticException instead of wrapping on overflow.
            frames = Math.addExact(frames, record.frameCount)
        }
        return ReconciledChunks(
            chunks = chunks,
            totalBytes = chunks.fold(0L) { sum, chunk -> Math.addExact(sum, chunk.byteCount) },
            durationMs = frames * 1_000L / sampleRate,
            softwareMuteIntervals = mergeMuteIntervals(chunks.flatMap { chunk -> chunk.softwareMuteIntervals }),
            clipGuardActivationCount = chunks.fold(0L) { sum, chunk ->
                Math.addExact(sum, chunk.clipGuardActivationCount)
            },
        )
    }

    /**
     * Needs at least one chunk and requires the snapshot's mute and clip-guard data to equal what
     * the durable chunks hold.
     */
    fun finalize(snapshot: CaptureSnapshot): FinalCaptureArtifacts {
        val reconciled = reconcile(snapshot)
        require(reconciled.chunks.isNotEmpty()) { "cannot finalize an empty recording" }
        require(snapshot.softwareMuteIntervals == reconciled.softwareMuteIntervals) {
            "software mute provenance does not match durable chunks"
        }
        require(snapshot.clipGuardActivationCount == reconciled.clipGuardActivationCount) {
            "clip guard provenance does not match durable chunks"
        }
        val chunkManifestSha256 = ChunkManifestDigest.sha256(snapshot, reconciled.chunks)
        val originalFile = store.originalFile(snapshot.sessionId)
        val expectedHeader = waveHeader(
            pcmBytes = reconciled.totalBytes,
            sampleRateHz = requireNotNull(snapshot.sampleRateHz),
            channelCount = requireNotNull(snapshot.channelCount),
        )
        val expectedOriginalBytes = Math.addExact(expectedHeader.size.toLong(), reconciled.totalBytes)
        // The hash of header plus chunks is worked out before any original is written, so a new or
        // existing file can be checked against it.
        val expectedOriginalSha256 = expectedOriginalSha256(snapshot, reconciled, expectedHeader)
        // An existing original is never rewritten; it only has to pass the integrity check below.
        if (!originalFile.exists()) {
            assembleWave(snapshot, reconciled, originalFile, expectedHeader, expectedOriginalSha256)
        }
        require(ArtifactIntegrity.matches(originalFile, expectedOriginalBytes, expectedOriginalSha256)) {
            "pre-existing original audio does not exactly match the current durable chunks"
        }
        return FinalCaptureArtifacts(
            originalFile = originalFile,
            originalSha256 = expectedOriginalSha256,
            chunkManifestSha256 = chunkManifestSha256,
            chunks = reconciled.chunks,
        )
    }

    /**
     * Builds the manifest from the snapshot and the given chunks. The digest-version key appears
     * only when ChunkManifestDigest.versionFor returns 2, and the last key is the digest over the
     * same snapshot and chunks.
     */
    fun chunkManifestJson(snapshot: CaptureSnapshot, chunks: List<ChunkRecord>): JSONObject = JSONObject().apply {
        put("schema_version", 1)
        put("kind", "ogin_android_pcm_chunk_manifest")
        put("workspace_id", snapshot.workspaceId)
        if (ChunkManifestDigest.versionFor(snapshot) == 2) {
            put("chunk_manifest_digest_version", 2)
        }
        put("meeting_id", snapshot.meetingId)
        put("session_id", snapshot.sessionId)
        put("sample_rate_hz", snapshot.sampleRateHz)
        put("bit_depth", 16)
        put("channel_count", snapshot.channelCount)
        put("requested_channel_mode", snapshot.requestedChannelMode)
        put("requested_channel_count", snapshot.requestedChannelCount ?: JSONObject.NULL)
        put("audio_source", snapshot.audioSource ?: JSONObject.NULL)
        put("digital_gain_db", snapshot.digitalGainDb)
        put("clip_guard_activation_count", snapshot.clipGuardActivationCount)
        put("noise_suppression_requested", snapshot.noiseSuppressionRequested)
        put("noise_suppression_applied", snapshot.noiseSuppressionApplied)
        put("noise_suppression_status", snapshot.noiseSuppressionStatus)
        put("software_mute_scope", "app_pcm_only")
        put(
            "software_mute_intervals",
            JSONArray().apply {
                snapshot.softwareMuteIntervals.forEach { interval ->
                    put(
                        JSONObject().apply {
                            put("start_offset_us", interval.startOffsetUs)
                            // An interval that is still open throws here, so the manifest can only
                            // be built once every mute interval is closed.
                            put("end_offset_us", requireNotNull(interval.endOffsetUs))
                        },
                    )
                }
            },
        )
        put("device_fingerprint_sha256", snapshot.deviceFingerprint)
        put("device_display_name", snapshot.deviceDisplayName)
        put("device_transport", snapshot.deviceTransport)
        put("chunks", JSONArray().apply { chunks.forEach { put(it.toJson()) } })
        put("chunk_manifest_sha256", ChunkManifestDigest.sha256(snapshot, chunks))
    }

    /**
     * Streams the header and then every chunk in record order into a temp file beside the output,
     * syncs it, and publishes it without replacing anything.
     */
    private fun assembleWave(
        snapshot: CaptureSnapshot,
        reconciled: ReconciledChunks,
        output: File,
        header: ByteArray,
        expectedSha256: String,
    ) {
        require(!output.exists()) { "immutable original already exists" }
        val temp = File(output.parentFile, ".original.${System.nanoTime()}.part")
        try {
            FileOutputStream(temp).use { disk ->
                BufferedOutputStream(disk, 256 * 1024).use { out ->
                    out.write(header)
                    reconciled.chunks.forEach { record ->
                        val chunk = File(store.chunksDirectory(snapshot.sessionId), record.fileName)
                        // Each chunk is checked again just before copying, so a change since
                        // reconcile stops the assembly.
                        require(chunk.length() == record.byteCount && sha256(chunk) == record.sha256) {
                            "chunk changed during finalization"
                        }
                        chunk.inputStream().use { it.copyTo(out, DEFAULT_BUFFER_SIZE * 32) }
                    }
                    out.flush()
                    // The file descriptor is synced while still open, after the buffered stream is
                    // flushed, so the bytes are on disk before publishing.
                    disk.fd.sync()
                }
            }
            publishTempNoReplace(
                temp,
                output,
                expectedSize = header.size + reconciled.totalBytes,
                expectedSha256 = expectedSha256,
            )
        } finally {
            // Removes the temp file whenever it is still present, including when publishing
            // throws.
            if (temp.exists()) temp.delete()
        }
    }

    /**
     * Uses the 44-byte RIFF header while 36 + pcmBytes still fits in an unsigned 32-bit size.
     * Otherwise it uses an 80-byte RF64 header whose 32-bit size fields are all 0xffffffff.
     */
    private fun waveHeader(pcmBytes: Long, sampleRateHz: Int, channelCount: Int): ByteArray {
        val byteRate = sampleRateHz.toLong() * channelCount * 2L
        if (pcmBytes <= 0xffff_ff00L) {
            val header = littleEndianBuffer(44)
            header.ascii("RIFF")
            // The RIFF size is the file length minus 8: 36 more header bytes plus the data.
            header.u32(36 + pcmBytes)
            header.ascii("WAVEfmt ")
            header.u32(16)
            header.u16(1)
            header.u16(channelCount)
            header.u32(sampleRateHz.toLong())
            header.u32(byteRate)
            header.u16(channelCount * 2)
            header.u16(16)
            header.ascii("data")
            header.u32(pcmBytes)
            return header.bytes
        }
        // Data too large for 32-bit RIFF sizes: RF64 header with a ds64 chunk carrying the 64-bit sizes.
        val header = littleEndianBuffer(80)
        // Total frame count for the ds64 chunk; 4-byte stereo frames and 400 bytes give 100
        // frames.
        val sampleFrames = pcmBytes / (channelCount * 2L)
        header.ascii("RF64")
        header.u32(0xffff_ffffL)
        header.ascii("WAVEds64")
        // The ds64 body is 28 bytes: three 64-bit values and a 32-bit table count of zero.
        header.u32(28)
        // The RF64 size is also the file length minus 8: 72 more header bytes plus the data.
        header.u64(72 + pcmBytes)
        header.u64(pcmBytes)
        header.u64(sampleFrames)
        header.u32(0)
        header.ascii("fmt ")
        header.u32(16)
        header.u16(1)
        header.u16(channelCount)
        header.u32(sampleRateHz.toLong())
        header.u32(byteRate)
        header.u16(channelCount * 2)
        header.u16(16)
        header.ascii("data")
        header.u32(0xffff_ffffL)
        return header.bytes
    }

    /**
     * Moves leftover .part files into recovery-quarantine with a millisecond prefix, then syncs
     * both directories so the renames persist.
     */
    private fun quarantinePartialFiles(sessionId: String, chunkDirectory: File) {
        val partials = chunkDirectory.listFiles { file -> file.isFile && file.name.endsWith(".part") }.orEmpty()
        if (partials.isEmpty()) return
        val quarantine = File(store.sessionDirectory(sessionId), "recovery-quarantine")
        check(quarantine.exists() || quarantine.mkdirs())
        partials.forEach { partial ->
            val target = File(quarantine, "${System.currentTimeMillis()}-${partial.name}")
            // Os.rename throws ErrnoException on failure, which aborts reconcile.
            Os.rename(partial.absolutePath, target.absolutePath)
        }
        fsyncDirectory(quarantine)
        fsyncDirectory(chunkDirectory)
    }

    /**
     * Writes bytes to a new file through a synced temp file. An existing target counts as success
     * only when its size and hash match.
     */
    private fun publishNewFile(target: File, bytes: ByteArray) {
        val expectedSha256 = Sha256.bytes(bytes)
        if (target.exists()) {
            require(ArtifactIntegrity.matches(target, bytes.size.toLong(), expectedSha256)) {
                "refusing to overwrite a different immutable capture artifact"
            }
            return
        }
        // The dot prefix and .part suffix keep the temp file out of the chunk regex and let
        // quarantinePartialFiles find it after a crash.
        val temp = File(target.parentFile, ".${target.name}.${System.nanoTime()}.part")
        try {
            FileOutputStream(temp).use { output ->
                output.write(bytes)
                output.flush()
                output.fd.sync()
            }
            publishTempNoReplace(
                temp,
                target,
                expectedSize = bytes.size.toLong(),
                expectedSha256 = expectedSha256,
            )
        } finally {
            if (temp.exists()) temp.delete()
        }
    }

    private fun publishTempNoReplace(
        temporary: File,
        target: File,
        expectedSize: Long,
        expectedSha256: String,
    ) {
        AtomicImmutablePublisher.publish(
            temporary = temporary,
            target = target,
            expectedSize = expectedSize,
            expectedSha256 = expectedSha256,
        )
    }

    /**
     * Feeds the header and then each chunk into one digest, the same bytes assembleWave writes, so
     * the original's hash is known before the file exists.
     */
    private fun expectedOriginalSha256(
        snapshot: CaptureSnapshot,
        reconciled: ReconciledChunks,
        header: ByteArray,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(header)
        reconciled.chunks.forEach { record ->
            val chunk = File(store.chunksDirectory(snapshot.sessionId), record.fileName)
            require(ArtifactIntegrity.matches(chunk, record.byteCount, record.sha256)) {
                "chunk changed while deriving original audio hash"
            }
            chunk.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 32)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
        }
        // Lowercase two-digit hex per byte, the same format as sha256(file).
        return digest.digest().joinToString("") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xff) }
    }

    /**
     * Opens the directory read-only and fsyncs it so new or renamed entries are persisted.
     */
    private fun fsyncDirectory(directory: File) {
        val fd = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(fd)
        } finally {
            Os.close(fd)
        }
    }

    /**
     * The file must sit directly in directory, and every part of its path must be free of
     * symlinks. lstat does not follow links, so it must also be a regular file with exactly one
     * hard link and, when given, the expected size.
     */
    private fun requireRegularPrivateFile(directory: File, file: File, expectedBytes: Long?) {
        require(file.absoluteFile.parentFile == directory.absoluteFile)
        require(file.canonicalFile == file.absoluteFile) { "committed file path is indirect" }
        val status = Os.lstat(file.absolutePath)
        require(OsConstants.S_ISREG(status.st_mode)) { "committed path is not a regular file" }
        require(status.st_nlink == 1L) { "committed file has multiple hard links" }
        expectedBytes?.let { require(file.length() == it) { "committed file size changed" } }
    }

    /**
     * Clips each interval to the span; for example, 1,000,000–3,000,000 clipped to
     * 2,000,000–4,000,000 gives 2,000,000–3,000,000. Intervals that end up empty are dropped.
     */
    private fun clipMuteIntervals(
        intervals: List<SoftwareMuteInterval>,
        startOffsetUs: Long,
        endOffsetUs: Long,
    ): List<SoftwareMuteInterval> = intervals.mapNotNull { interval ->
        val start = maxOf(interval.startOffsetUs, startOffsetUs)
        // An open interval runs to the end of the clipped range.
        val end = minOf(interval.endOffsetUs ?: endOffsetUs, endOffsetUs)
        if (end <= start) null else SoftwareMuteInterval(start, end)
    }

    /**
     * Sorts by start and joins intervals that overlap or touch, so [0,5] and [5,8] become [0,8];
     * an open interval throws.
     */
    private fun mergeMuteIntervals(intervals: List<SoftwareMuteInterval>): List<SoftwareMuteInterval> {
        val merged = ArrayList<SoftwareMuteInterval>()
        for (interval in intervals.sortedBy { it.startOffsetUs }) {
            val end = requireNotNull(interval.endOffsetUs)
            val last = merged.lastOrNull()
            if (last != null && requireNotNull(last.endOffsetUs) >= interval.startOffsetUs) {
                merged[merged.lastIndex] = last.copy(endOffsetUs = maxOf(requireNotNull(last.endOffsetUs), end))
                continue
            }
            merged.add(interval)
        }
        SoftwareMuteTimeline.validate(merged)
        return merged
    }

    companion object {
        /**
         * Limit on metadata file size, checked before any metadata is read into memory.
         */
        private const val MAX_CHUNK_METADATA_BYTES = 64 * 1024L

        /**
         * Reads the file to the end through a DigestInputStream and returns the lowercase hex
         * SHA-256.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                DigestInputStream(BufferedInputStream(input), digest).use { digestInput ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 32)
                    while (digestInput.read(buffer) >= 0) Unit
                }
            }
            return digest.digest().joinToString("") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xff) }
        }
    }
}

/*
 * Converts ChunkRecord to and from org.json objects. toJson always writes the current field set.
 * fromJson accepts that set or the older legacy set, and rejects any other key inventory before
 * reading values. Value checks come from the ChunkRecord constructor, so a parsed record is held
 * to the same rules as one built in code.
 */
/**
 * A mute interval object must have exactly these two keys, with no extras.
 */
private val MUTE_INTERVAL_FIELDS = setOf("start_offset_us", "end_offset_us")
/**
 * The legacy shape has no mute intervals or clip guard count.
 */
private val LEGACY_CHUNK_FIELDS = setOf(
    "schema_version", "sequence", "file_name", "byte_count", "frame_count", "start_offset_us",
    "wall_clock_epoch_ms", "sha256", "sample_rate_hz", "channel_count",
    "device_fingerprint_sha256", "recovered_metadata",
)
private val CHUNK_FIELDS = LEGACY_CHUNK_FIELDS + setOf(
    "software_mute_intervals", "clip_guard_activation_count",
)

/**
 * The output always matches CHUNK_FIELDS, so fromJson reads it back.
 */
fun ChunkRecord.toJson(): JSONObject = JSONObject().apply {
    put("schema_version", 1); put("sequence", sequence)
    put("file_name", fileName); put("byte_count", byteCount); put("frame_count", frameCount)
    put("start_offset_us", startOffsetUs); put("wall_clock_epoch_ms", wallClockEpochMs)
    put("sha256", sha256); put("sample_rate_hz", sampleRateHz); put("channel_count", channelCount)
    put("device_fingerprint_sha256", deviceFingerprint)
    put("software_mute_intervals", JSONArray().apply {
        softwareMuteIntervals.forEach { interval -> put(JSONObject().apply {
            put("start_offset_us", interval.startOffsetUs)
            // ChunkRecord's init already rejects open intervals, so this only unwraps the nullable
            // type.
            put("end_offset_us", requireNotNull(interval.endOffsetUs))
        }) }
    })
    put("clip_guard_activation_count", clipGuardActivationCount)
    put("recovered_metadata", recoveredMetadata)
}

fun ChunkRecord.Companion.fromJson(json: JSONObject): ChunkRecord {
    // The keys must form exactly the legacy or the current field set.
    require(json.keys().asSequence().toSet() in setOf(LEGACY_CHUNK_FIELDS, CHUNK_FIELDS)) {
        "chunk metadata field inventory is invalid"
    }
    // Both shapes use schema version 1; only the key set tells them apart.
    require(json.getInt("schema_version") == 1) { "unsupported chunk metadata schema" }
    // A legacy record has no array and gets an empty list.
    val intervals = json.optJSONArray("software_mute_intervals")?.let { array ->
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            require(item.keys().asSequence().toSet() == MUTE_INTERVAL_FIELDS)
            SoftwareMuteInterval(item.getLong("start_offset_us"), item.getLong("end_offset_us"))
        }
    } ?: emptyList()
    // The constructor re-runs every value check, so JSON with the right keys but mismatched sizes,
    // names or hashes still fails here.
    return ChunkRecord(
        sequence = json.getLong("sequence"), fileName = json.getString("file_name"),
        byteCount = json.getLong("byte_count"), frameCount = json.getLong("frame_count"),
        startOffsetUs = json.getLong("start_offset_us"), wallClockEpochMs = json.getLong("wall_clock_epoch_ms"),
        sha256 = json.getString("sha256"), sampleRateHz = json.getInt("sample_rate_hz"),
        channelCount = json.getInt("channel_count"), deviceFingerprint = json.getString("device_fingerprint_sha256"),
        softwareMuteIntervals = intervals,
        clipGuardActivationCount = json.optLong("clip_guard_activation_count", 0L),
        recoveredMetadata = json.optBoolean("recovered_metadata", false),
    )
}
