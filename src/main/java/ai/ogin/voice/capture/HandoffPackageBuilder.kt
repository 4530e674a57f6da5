/*
 * Builds one zip handoff package per finalized capture and checks every package, new or already
 * present, against the capture's snapshot and chunk artifacts. build names the package from the
 * meeting ID and the chunk manifest hash, so a repeat call with the same artifacts finds the
 * existing file and only verifies it. A new package is first written to a hidden temporary file
 * and synced, then passed to AtomicImmutablePublisher, then read back through
 * HandoffArchiveVerifier and verifyExisting. The manifest written by packageManifest and the field
 * sets in the companion must stay in step, because verification requires an exact key inventory.
 */
package ai.ogin.voice.capture

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.sequences.asSequence
import org.json.JSONObject

/**
 * Keeps packages in a handoff directory under the app's files directory; store locates chunk files
 * by session, and captureFiles supplies the base chunk manifest JSON.
 */
class HandoffPackageBuilder(
    context: Context,
    private val store: AtomicCaptureStore,
    private val captureFiles: DurableCaptureFiles
) {
    private val handoffRoot = File(context.filesDir, "handoff")

    init {
        // Construction fails at once if the directory cannot be made, so every later build can
        // assume it exists.
        check(handoffRoot.exists() || handoffRoot.mkdirs()) { "handoff directory could not be created" }
    }

    /**
     * Returns the published package file, or throws IllegalArgumentException when a precondition,
     * a chunk recheck or verification fails.
     */
    fun build(snapshot: CaptureSnapshot, artifacts: FinalCaptureArtifacts): File {
        require(snapshot.phase == CapturePhase.FINALIZING)
        // At least one and at most 30,000 chunks are accepted.
        require(artifacts.chunks.isNotEmpty() && artifacts.chunks.size <= 30_000)
        // With meeting ID m1 and a manifest hash beginning 0123456789abcdef, the name is
        // m1-0123456789ab.ogin-mobile.zip; a changed chunk set gives a different hash prefix and
        // so a different file.
        val packageName = "${snapshot.meetingId}-${artifacts.chunkManifestSha256.take(12)}.ogin-mobile.zip"
        val destination = File(handoffRoot, packageName)
        // An existing package is never rewritten; it must pass the same verification as a new one,
        // or the call throws.
        if (destination.isFile) {
            verifyExisting(destination, snapshot, artifacts)
            return destination
        }
        val packageManifest = packageManifest(snapshot, artifacts)
        // The leading dot and the nanoTime suffix keep partial output apart from published names
        // and from other attempts in the same directory.
        val temporary = File(handoffRoot, ".$packageName.${System.nanoTime()}.part")
        try {
            FileOutputStream(temporary).use { raw ->
                val buffered = BufferedOutputStream(raw, 256 * 1024)
                ZipOutputStream(buffered).use { zip ->
                    zip.setLevel(java.util.zip.Deflater.BEST_SPEED)
                    // The manifest entry comes first, then the original's hash line in sha256sum
                    // style, then every chunk in artifact order.
                    writeBytes(zip, "mobile-handoff.json", packageManifest.toString().toByteArray())
                    writeBytes(zip, "audio/original.sha256", "${artifacts.originalSha256}  original.wav\n".toByteArray())
                    artifacts.chunks.forEach { chunk ->
                        val source = File(store.chunksDirectory(snapshot.sessionId), chunk.fileName)
                        // Each chunk's length and SHA-256 are checked again against the recorded
                        // values just before copying, so a file altered after finalization stops
                        // the build instead of entering the package.
                        require(source.length() == chunk.byteCount && DurableCaptureFiles.sha256(source) == chunk.sha256) {
                            "chunk changed while building handoff"
                        }
                        writeFile(zip, "audio/chunks/${chunk.fileName}", source)
                    }
                    // Finishing the zip and flushing both buffers before the descriptor sync puts
                    // the central directory on disk before the file is published.
                    zip.finish()
                    zip.flush()
                    buffered.flush()
                    raw.fd.sync()
                }
            }
            // The publisher receives the temporary file's length and hash, computed here after all
            // writes and the sync.
            AtomicImmutablePublisher.publish(
                temporary,
                destination,
                temporary.length(),
                DurableCaptureFiles.sha256(temporary)
            )
            // The published file is read back and checked, so a bad package is reported by this
            // call rather than by the receiver.
            verifyExisting(destination, snapshot, artifacts)
        } finally {
            // Runs after both success and failure, removing any part file still left behind.
            if (temporary.exists()) temporary.delete()
        }
        return destination
    }

    /**
     * Adds handoff fields to the chunk manifest JSON from captureFiles; every key added here must
     * also appear in the companion field sets, or verifyExisting rejects the package.
     */
    private fun packageManifest(
        snapshot: CaptureSnapshot,
        artifacts: FinalCaptureArtifacts
    ): JSONObject = captureFiles.chunkManifestJson(snapshot, artifacts.chunks).apply {
        put("kind", "ogin_android_desktop_handoff")
        put("handoff_schema_version", 1)
        // This timestamp differs on each build, and verification only requires the key to be
        // present, not a particular value.
        put("created_at_epoch_ms", System.currentTimeMillis())
        put("original_audio_sha256", artifacts.originalSha256)
        // The container label depends only on how the original file's length compares with this
        // fixed limit.
        put("original_container", if (artifacts.originalFile.length() > 4_294_967_040L) "rf64" else "wav")
        put("recording_finalized", true)
        // These fixed values are checked exactly by verifyExisting, so changing one here requires
        // the same change there.
        put("transfer_state", "queued_offline")
        put("cleanup_authorized", false)
        put(
            "retention_notice",
            "Local original and chunks remain until a trusted Desktop receipt verifies every hash."
        )
    }

    private fun verifyExisting(
        packageFile: File,
        snapshot: CaptureSnapshot,
        artifacts: FinalCaptureArtifacts
    ) {
        // Comparing canonical paths rejects a package that resolves, through links or relative
        // segments, to anywhere other than directly inside the handoff directory.
        require(packageFile.canonicalFile.parentFile == handoffRoot.canonicalFile)
        // The archive verifier checks the package against the expected IDs, hashes and chunks, and
        // returns the manifest entry's bytes for the field checks below.
        val manifestBytes = HandoffArchiveVerifier.verify(
            packageFile,
            ExpectedHandoffArchive(
                meetingId = snapshot.meetingId,
                sessionId = snapshot.sessionId,
                chunkManifestSha256 = artifacts.chunkManifestSha256,
                originalAudioSha256 = artifacts.originalSha256,
                chunks = artifacts.chunks
            )
        )
        val canonicalText = String(manifestBytes)
        val manifest = JSONObject(canonicalText)
        // Serializing the parsed JSON again with org.json must reproduce the stored text exactly,
        // so whitespace, key order or escaping that differs from what packageManifest writes is
        // refused.
        require(manifest.toString() == canonicalText) { "handoff manifest is not canonical JSON" }
        val digestVersion = ChunkManifestDigest.versionFor(snapshot)
        // Digest version 1 expects the base inventory; any other version expects that inventory
        // plus chunk_manifest_digest_version.
        val expectedManifestFields = if (digestVersion == 1) HANDOFF_MANIFEST_FIELDS_V1 else HANDOFF_MANIFEST_FIELDS_V2
        // Set equality rejects both missing and extra keys.
        require(manifest.keys().asSequence().toSet() == expectedManifestFields) { "handoff manifest field inventory is invalid" }
        require(manifest.getInt("schema_version") == 1)
        require(manifest.getInt("handoff_schema_version") == 1)
        require(manifest.getString("kind") == "ogin_android_desktop_handoff")
        require(manifest.getString("workspace_id") == snapshot.workspaceId)
        if (digestVersion == 2) require(manifest.getInt("chunk_manifest_digest_version") == 2)
        require(manifest.getString("meeting_id") == snapshot.meetingId)
        require(manifest.getString("session_id") == snapshot.sessionId)
        require(manifest.getString("chunk_manifest_sha256") == artifacts.chunkManifestSha256)
        require(manifest.getString("original_audio_sha256") == artifacts.originalSha256)
        require(manifest.getBoolean("recording_finalized"))
        require(!manifest.getBoolean("cleanup_authorized"))
        require(manifest.getString("transfer_state") == "queued_offline")
        require(manifest.getInt("sample_rate_hz") == snapshot.sampleRateHz)
        require(manifest.getInt("channel_count") == snapshot.channelCount)
        require(manifest.getInt("bit_depth") == 16)
        require(manifest.getString("requested_channel_mode") == snapshot.requestedChannelMode)
        // A null snapshot value must be stored as JSON null, not left out, because the key
        // inventory also requires the key.
        if (snapshot.requestedChannelCount == null) {
            require(manifest.isNull("requested_channel_count"))
        } else {
            require(manifest.getInt("requested_channel_count") == snapshot.requestedChannelCount)
        }
        if (snapshot.audioSource == null) {
            require(manifest.isNull("audio_source"))
        } else {
            require(manifest.getInt("audio_source") == snapshot.audioSource)
        }
        require(manifest.getInt("digital_gain_db") == snapshot.digitalGainDb)
        require(manifest.getLong("clip_guard_activation_count") == snapshot.clipGuardActivationCount)
        require(manifest.getBoolean("noise_suppression_requested") == snapshot.noiseSuppressionRequested)
        require(manifest.getBoolean("noise_suppression_applied") == snapshot.noiseSuppressionApplied)
        require(manifest.getString("noise_suppression_status") == snapshot.noiseSuppressionStatus)
        require(
            manifest.getString("software_mute_scope") ==
                "app_pcm_only"
        )
        val manifestSoftwareMutes = manifest.getJSONArray("software_mute_intervals")
        require(
            manifestSoftwareMutes.length() ==
                snapshot.softwareMuteIntervals.size
        )
        // Mute intervals are compared by position, so the same intervals in a different order
        // fail.
        snapshot.softwareMuteIntervals.forEachIndexed { index, interval ->
            val intervalObject = manifestSoftwareMutes.getJSONObject(index)
            require(intervalObject.keys().asSequence().toSet() == MUTE_INTERVAL_FIELDS)
            require(intervalObject.getLong("start_offset_us") == interval.startOffsetUs)
            require(intervalObject.getLong("end_offset_us") == interval.endOffsetUs)
        }
        require(manifest.getString("device_fingerprint_sha256") == snapshot.deviceFingerprint)
        val manifestChunks = manifest.getJSONArray("chunks")
        require(manifestChunks.length() == artifacts.chunks.size)
        // Chunks are matched to artifacts by index, and every field, including the nested mute
        // intervals, must equal the recorded value.
        artifacts.chunks.forEachIndexed { index, chunk ->
            val chunkObject = manifestChunks.getJSONObject(index)
            require(chunkObject.keys().asSequence().toSet() == CHUNK_MANIFEST_FIELDS)
            require(chunkObject.getInt("schema_version") == 1)
            require(chunkObject.getLong("sequence") == chunk.sequence)
            require(chunkObject.getString("file_name") == chunk.fileName)
            require(chunkObject.getLong("byte_count") == chunk.byteCount)
            require(chunkObject.getLong("frame_count") == chunk.frameCount)
            require(chunkObject.getLong("start_offset_us") == chunk.startOffsetUs)
            require(chunkObject.getLong("wall_clock_epoch_ms") == chunk.wallClockEpochMs)
            require(chunkObject.getString("sha256") == chunk.sha256)
            require(chunkObject.getInt("sample_rate_hz") == chunk.sampleRateHz)
            require(chunkObject.getInt("channel_count") == chunk.channelCount)
            require(chunkObject.getString("device_fingerprint_sha256") == chunk.deviceFingerprint)
            require(chunkObject.getBoolean("recovered_metadata") == chunk.recoveredMetadata)
            require(chunkObject.getLong("clip_guard_activation_count") == chunk.clipGuardActivationCount)
            val chunkMutes = chunkObject.getJSONArray("software_mute_intervals")
            require(chunkMutes.length() == chunk.softwareMuteIntervals.size)
            chunk.softwareMuteIntervals.forEachIndexed { muteIndex, interval ->
                val muteObject = chunkMutes.getJSONObject(muteIndex)
                require(muteObject.keys().asSequence().toSet() == MUTE_INTERVAL_FIELDS)
                require(muteObject.getLong("start_offset_us") == interval.startOffsetUs)
                require(muteObject.getLong("end_offset_us") == interval.endOffsetUs)
            }
        }
    }

    private fun writeBytes(zip: ZipOutputStream, name: String, bytes: ByteArray) {
        // Setting the entry time to zero keeps the entry headers independent of when the package
        // was built.
        val entry = ZipEntry(name).apply { time = 0L }
        zip.putNextEntry(entry)
        zip.write(bytes)
        zip.closeEntry()
    }

    private fun writeFile(zip: ZipOutputStream, name: String, source: File) {
        val entry = ZipEntry(name).apply { time = 0L }
        zip.putNextEntry(entry)
        // Streams the chunk in 256 KiB blocks instead of loading it into memory.
        source.inputStream().use { input -> input.buffered(256 * 1024).copyTo(zip, 256 * 1024) }
        zip.closeEntry()
    }

    private fun fsyncDirectory(directory: File) {
        // Opens the directory read-only to get a descriptor for fsync, and closes it in finally
        // even if the sync throws.
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    companion object {
        /**
         * Each of these sets is compared exactly against the keys of the matching JSON object.
         */
        private val MUTE_INTERVAL_FIELDS = setOf("start_offset_us", "end_offset_us")

        private val CHUNK_MANIFEST_FIELDS = setOf(
            "schema_version",
            "sequence",
            "file_name",
            "byte_count",
            "frame_count",
            "start_offset_us",
            "wall_clock_epoch_ms",
            "sha256",
            "sample_rate_hz",
            "channel_count",
            "device_fingerprint_sha256",
            "software_mute_intervals",
            "clip_guard_activation_count",
            "recovered_metadata"
        )

        private val HANDOFF_MANIFEST_FIELDS_V1 = setOf(
            "schema_version",
            "kind",
            "workspace_id",
            "meeting_id",
            "session_id",
            "sample_rate_hz",
            "bit_depth",
            "channel_count",
            "requested_channel_mode",
            "requested_channel_count",
            "audio_source",
            "digital_gain_db",
            "clip_guard_activation_count",
            "noise_suppression_requested",
            "noise_suppression_applied",
            "noise_suppression_status",
            "software_mute_scope",
            "software_mute_intervals",
            "device_fingerprint_sha256",
            "device_display_name",
            "device_transport",
            "chunks",
            "chunk_manifest_sha256",
            "handoff_schema_version",
            "created_at_epoch_ms",
            "original_audio_sha256",
            "original_container",
            "recording_finalized",
            "transfer_state",
            "cleanup_authorized",
            "retention_notice"
        )

        /**
         * Version 2 adds only the digest version key to the version 1 inventory.
         */
        private val HANDOFF_MANIFEST_FIELDS_V2 = HANDOFF_MANIFEST_FIELDS_V1 + "chunk_manifest_digest_version"
    }
}
