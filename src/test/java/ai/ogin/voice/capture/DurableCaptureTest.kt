/*
 * Tests durable capture: AtomicCaptureStore holds the session snapshot, DurableCaptureFiles
 * commits PCM chunks, reconciles them after a crash and finalizes them into a WAVE file, and
 * HandoffPackageBuilder with HandoffFileProvider packages and shares the result. The record helper
 * repeats the recording loop's order: process the PCM in place, commit the chunk, update the
 * snapshot with the next sequence and byte totals, then verify the chunk against the new snapshot.
 * Every store.update here raises version by one. The tests cover a full round trip with tamper
 * checks, a crash between chunk and metadata, refused commits, and clipping and software mute.
 */
package ai.ogin.voice.capture

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DurableCaptureTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = AtomicCaptureStore(context)
    private val files = DurableCaptureFiles(store)

    /** A stereo tone, 100 ms at 16 kHz: left at 440 Hz, right at 880 Hz, each chunk a little louder. */
    private fun tone(chunk: Int): ByteArray {
        // 1_600 frames × 4 bytes (two 16-bit channels) = 6_400 bytes, which is 100 ms at 16 kHz.
        val buffer = ByteBuffer.allocate(1_600 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(1_600) { frame ->
            val t = (chunk * 1_600 + frame) / 16_000.0
            // Amplitude grows with the chunk: 3_000, 6_000, 9_000 for chunks 0 to 2, all within 16
            // bits.
            buffer.putShort((sin(2 * Math.PI * 440 * t) * 3_000 * (chunk + 1)).toInt().toShort())
            buffer.putShort((sin(2 * Math.PI * 880 * t) * 2_000 * (chunk + 1)).toInt().toShort())
        }
        return buffer.array()
    }

    private fun startRecording(gainDb: Int = 0): CaptureSnapshot {
        // createNew starts the snapshot; the update then moves it to RECORDING for a 16 kHz stereo
        // device with the chosen gain.
        store.createNew(nowEpochMs = 1_000)
        return store.update { it.copy(
            version = it.version + 1, phase = CapturePhase.RECORDING, startedAtEpochMs = 1_000, digitalGainDb = gainDb,
            deviceId = 7, deviceFingerprint = "f".repeat(64), deviceDisplayName = "USB mic（USBオーディオ）",
            deviceTransport = "USBオーディオ", sampleRateHz = 16_000, channelCount = 2,
        ) }
    }

    /** What the recording loop does with each read: process the PCM, commit it, then advance the state. */
    private fun record(pcm: ByteArray, wallClockEpochMs: Long): ChunkRecord {
        val current = requireNotNull(store.loadCurrent())
        // processInPlace changes pcm itself, so callers pass a copy when the original bytes are
        // needed for comparison.
        val result = Pcm16Processor.processInPlace(pcm, pcm.size, current.digitalGainDb, current.softwareMuteEnabled)
        // The clip guard count grows by one for each chunk where it engaged, not for each sample.
        val clipGuard = if (result.clipGuardEngaged) 1L else 0L
        val record = files.commit(current, pcm, wallClockEpochMs, clipGuard)
        val next = store.update { it.copy(
            version = it.version + 1, nextSequence = record.sequence + 1,
            totalPcmBytes = it.totalPcmBytes + record.byteCount,
            clipGuardActivationCount = it.clipGuardActivationCount + clipGuard,
        ) }
        // Checks the committed chunk against the snapshot that now includes it.
        files.verifyCommittedChunk(next, record)
        return record
    }

    /**
     * Sequences start at 1, so nextSequence is the chunk count plus one; recoverableFrom is
     * cleared on entering FINALIZING.
     */
    private fun finalizing(chunks: ReconciledChunks) = store.update { it.copy(
        version = it.version + 1, phase = CapturePhase.FINALIZING, recoverableFrom = null,
        nextSequence = chunks.chunks.size + 1L, totalPcmBytes = chunks.totalBytes,
    ) }

    private fun assertWaveHolds(original: File, pcm: ByteArray) {
        val bytes = original.readBytes()
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4, Charsets.US_ASCII))
        // The RIFF size counts the 36 header bytes after the size field plus the data.
        assertEquals(36 + pcm.size, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8, Charsets.US_ASCII))
        // Offsets 22, 24 and 34 hold channel count, sample rate and bits per sample; 40 holds the
        // data size.
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(16_000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4, Charsets.US_ASCII))
        assertEquals(pcm.size, header.getInt(40))
        // The samples follow the 44-byte header unchanged.
        assertArrayEquals(pcm, bytes.copyOfRange(44, bytes.size))
    }

    @Test
    fun committedChunksFinalizeIntoAWaveWhoseSamplesMatchAndAVerifiedSharedHandoffPackage() {
        startRecording()
        val pcm = (0 until 3).map { tone(it) }
        // Wall-clock times 2_000 to 2_002 are passed in; the offsets checked below come from
        // sample counts, not from them.
        pcm.forEachIndexed { index, chunk -> record(chunk.copyOf(), 2_000L + index) }
        val snapshot = finalizing(files.reconcile(requireNotNull(store.loadCurrent())))

        val artifacts = files.finalize(snapshot)
        assertWaveHolds(artifacts.originalFile, pcm.reduce(ByteArray::plus))
        // Each chunk is 100 ms, so start offsets are 0, 100_000 and 200_000 µs.
        assertEquals(listOf(0L, 100_000L, 200_000L), artifacts.chunks.map { it.startOffsetUs })
        assertEquals(DurableCaptureFiles.sha256(artifacts.originalFile), artifacts.originalSha256)
        // Finalizing the same snapshot again yields equal artifacts.
        assertEquals(artifacts, files.finalize(snapshot))

        val builder = HandoffPackageBuilder(context, store, files)
        val handoff = builder.build(snapshot, artifacts)
        val expected = ExpectedHandoffArchive(
            snapshot.meetingId, snapshot.sessionId, artifacts.chunkManifestSha256, artifacts.originalSha256, artifacts.chunks,
        )
        // verify returns the manifest bytes once the archive matches the expected hashes and
        // chunks.
        val manifest = org.json.JSONObject(String(HandoffArchiveVerifier.verify(handoff, expected)))
        assertEquals(artifacts.chunkManifestSha256, manifest.getString("chunk_manifest_sha256"))
        // Building again from the same inputs yields an equal package.
        assertEquals(handoff, builder.build(snapshot, artifacts))

        // Once complete, the package is shared read-only through the provider, which rechecks its hash.
        store.update { it.copy(
            version = it.version + 1, phase = CapturePhase.COMPLETE, originalAudioSha256 = artifacts.originalSha256,
            chunkManifestSha256 = artifacts.chunkManifestSha256, handoffPackagePath = handoff.absolutePath,
            handoffPackageSha256 = DurableCaptureFiles.sha256(handoff), handoffPackageByteCount = handoff.length(),
            handoffQueuedAtEpochMs = 3_000,
        ) }
        val provider = Robolectric.buildContentProvider(HandoffFileProvider::class.java).create("ai.ogin.voice.files").get()
        val uri = HandoffFileProvider.uriFor(context, snapshot.sessionId, handoff)
        val shared = ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r")).readBytes()
        assertArrayEquals(handoff.readBytes(), shared)
        // Write mode is refused with FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) { provider.openFile(uri, "rw") }

        // Flips the lowest bit of the middle byte; afterwards verify, build and the provider each
        // refuse the package.
        RandomAccessFile(handoff, "rw").use { file ->
            file.seek(file.length() / 2)
            val byte = file.read()
            file.seek(file.length() / 2)
            file.write(byte xor 0x01)
        }
        assertThrows(Exception::class.java) { HandoffArchiveVerifier.verify(handoff, expected) }
        assertThrows(Exception::class.java) { builder.build(snapshot, artifacts) }
        assertThrows(FileNotFoundException::class.java) { provider.openFile(uri, "r") }
    }

    @Test
    fun afterACrashBetweenChunkAndMetadataReconcileRebuildsTheChunkAndQuarantinesPartFiles() {
        startRecording()
        val pcm = (0 until 3).map { tone(it) }
        record(pcm[0].copyOf(), 2_000)
        record(pcm[1].copyOf(), 2_001)
        // The process dies after the third chunk's PCM is published, before its metadata and the state update.
        files.commit(requireNotNull(store.loadCurrent()), pcm[2].copyOf(), 2_002)
        val chunks = store.chunksDirectory(store.loadCurrent()!!.sessionId)
        assertTrue(File(chunks, "00000003.json").delete())
        // A leftover temporary file for a chunk that was never committed.
        File(chunks, ".00000004.pcm.1.part").writeBytes(ByteArray(10))

        // At nowEpochMs 60_000 the snapshot counts as stale, moves to RECOVERY_NEEDED and records
        // that it was RECORDING.
        val interrupted = requireNotNull(store.markInterruptedIfStale(nowEpochMs = 60_000))
        assertEquals(CapturePhase.RECOVERY_NEEDED, interrupted.phase)
        assertEquals(CapturePhase.RECORDING, interrupted.recoverableFrom)
        // Still 3, since the state update for chunk 3 never happened.
        assertEquals(3L, interrupted.nextSequence)

        val reconciled = files.reconcile(interrupted)
        // Only chunk 3's metadata is rebuilt; the three 100 ms chunks give 300 ms.
        assertEquals(listOf(false, false, true), reconciled.chunks.map { it.recoveredMetadata })
        assertEquals(300L, reconciled.durationMs)
        assertTrue(File(chunks, "00000003.json").isFile)
        assertEquals(listOf<String>(), chunks.list()!!.filter { it.endsWith(".part") })
        // The part file is moved into the quarantine folder rather than deleted.
        assertEquals(1, File(store.sessionDirectory(interrupted.sessionId), "recovery-quarantine").list()!!.size)

        val artifacts = files.finalize(finalizing(reconciled))
        assertWaveHolds(artifacts.originalFile, pcm.reduce(ByteArray::plus))
    }

    @Test
    fun chunkCommitsRefuseTruncatedFramesOverwritesAndSequenceGaps() {
        val recording = startRecording()
        // 6 bytes is one and a half stereo 16-bit frames of 4 bytes, so the commit is refused.
        assertThrows(IllegalArgumentException::class.java) { files.commit(recording, ByteArray(6), 2_000) }
        record(tone(0), 2_000)
        // A retry of chunk 1 with other bytes would replace durable audio.
        assertThrows(IllegalArgumentException::class.java) { files.commit(recording, tone(1), 2_000) }
        record(tone(1), 2_001)
        val chunks = store.chunksDirectory(recording.sessionId)
        assertTrue(File(chunks, "00000001.pcm").delete())
        // The missing chunk 1 leaves a gap before chunk 2, so reconcile refuses.
        assertThrows(IllegalArgumentException::class.java) { files.reconcile(requireNotNull(store.loadCurrent())) }
    }

    @Test
    fun gainIsCappedBeforeClippingAndAMutedSpanIsSilentAndKeptInTheChunksProvenance() {
        // +6 dB roughly doubles each sample, so 20_000 would reach about 39_900, beyond 32_767.
        startRecording(gainDb = 6)
        val loud = ByteBuffer.allocate(6_400).order(ByteOrder.LITTLE_ENDIAN)
        // 3_200 samples are 1_600 stereo frames, 100 ms.
        repeat(3_200) { loud.putShort(if (it % 2 == 0) 20_000 else -10_000) }
        val boosted = loud.array().copyOf()
        val first = record(boosted, 2_000)
        assertEquals(1L, first.clipGuardActivationCount)
        // The first sample is capped at Short.MAX_VALUE; -10_000 doubled stays in range.
        assertEquals(Short.MAX_VALUE, ByteBuffer.wrap(boosted).order(ByteOrder.LITTLE_ENDIAN).getShort(0))

        // The mute starts at the end of persisted PCM, 100_000 µs after the first chunk.
        store.update { it.copy(version = it.version + 1, softwareMuteEnabled = true,
            softwareMuteIntervals = SoftwareMuteTimeline.begin(it.softwareMuteIntervals, it.persistedPcmEndOffsetUs())) }
        val muted = record(tone(1), 2_001)
        // The muted chunk records its own span, 100_000 to 200_000 µs, as provenance.
        assertEquals(listOf(SoftwareMuteInterval(100_000, 200_000)), muted.softwareMuteIntervals)
        store.update { it.copy(version = it.version + 1, softwareMuteEnabled = false,
            softwareMuteIntervals = SoftwareMuteTimeline.end(it.softwareMuteIntervals, it.persistedPcmEndOffsetUs())) }
        val after = tone(2)
        record(after, 2_002)

        val snapshot = finalizing(files.reconcile(requireNotNull(store.loadCurrent())))
        // Only the first chunk engaged the guard; chunk 2 peaks near 18_000 after gain.
        assertEquals(1L, snapshot.clipGuardActivationCount)
        // The muted chunk is stored as 6_400 zero bytes while the chunks around it keep their
        // samples.
        assertWaveHolds(files.finalize(snapshot).originalFile, boosted + ByteArray(6_400) + after)
        // Mute intervals that differ from the chunks' recorded provenance make finalize refuse the
        // snapshot.
        val lostMute = snapshot.copy(softwareMuteIntervals = listOf(SoftwareMuteInterval(0, 50_000)))
        assertThrows(IllegalArgumentException::class.java) { files.finalize(lostMute) }
    }
}
