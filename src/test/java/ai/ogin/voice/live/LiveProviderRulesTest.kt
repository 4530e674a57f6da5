/*
 * Plain JUnit tests, without Robolectric, of the rules at the live speech-recognition provider
 * boundary. LivePcmBatchAccumulator must start a new batch when there is a time gap or a format
 * change. BufferedOnDeviceLiveAsrStream must check the chunk file's hash before any recognition.
 * LiveProviderBoundary.validate must reject a whole response when it is for another attempt or has
 * an event past the committed audio. Each chunk from the observation helper lasts one second,
 * which keeps the timestamp arithmetic simple.
 */
package ai.ogin.voice.live

import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.mobilecore.LiveSegmentStability
import ai.ogin.voice.mobilecore.LiveTranscriptEvent
import ai.ogin.voice.mobilecore.PcmChunkReference
import ai.ogin.voice.mobilecore.PcmFormat
import ai.ogin.voice.mobilecore.PcmObservation
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LiveProviderRulesTest {
    @get:Rule val folder = TemporaryFolder()
    private val sessionId = "session-" + "0".repeat(32)

    @Test
    fun aGapOrFormatChangeStartsANewBatch() {
        val accumulator = LivePcmBatchAccumulator(targetDurationUs = 2_000_000L)
        // One 32,000-byte chunk is one second of 16 kHz, 16-bit mono audio, short of the 2 s
        // target, so nothing is returned yet.
        assertNull(accumulator.append(observation(1, startUs = 0), pcm()))
        // The second chunk starts 500 ms after the first ended, past the 250 ms gap limit.
        assertNull(accumulator.append(observation(2, startUs = 1_500_000), pcm()))
        // Chunks 2 and 3 are contiguous and together reach 2 s. The batch spans 1.5 s to 3.5 s
        // with 64,000 bytes, so the bytes of chunk 1 were dropped when the gap started a new
        // batch.
        val batch = requireNotNull(accumulator.append(observation(3, startUs = 2_500_000), pcm()))
        assertEquals(1_500_000L to 3_500_000L, batch.startMonotonicUs to batch.endMonotonicUs)
        assertEquals(64_000, batch.pcm.size)
        // Chunk 4 starts a new batch and holds only 1 s.
        assertNull(accumulator.append(observation(4, startUs = 3_500_000), pcm()))
        // Switching to 48 kHz starts another batch. The 96,000 bytes left buffered equal this
        // chunk alone, so chunk 4 was discarded.
        assertNull(accumulator.append(observation(5, startUs = 4_500_000, format = PcmFormat(48_000, 16, 1)), ByteArray(96_000)))
        assertEquals(96_000, accumulator.bufferedBytes)
    }

    @Test
    fun aChunkFileThatChangedAfterCommitNeverReachesTheRecognizer() {
        // The observation takes the hash of the file as written, and the next line then changes
        // its first byte.
        val file = folder.newFile("00000001.pcm").apply { writeBytes(pcm()) }
        val observation = observation(1, startUs = 0, sha256 = DurableCaptureFiles.sha256(file))
        file.writeBytes(pcm().also { it[0] = 1 })
        var recognized = 0
        val stream = BufferedOnDeviceLiveAsrStream(sessionId, "attempt-1", object : LivePcmRecognizer {
            override fun recognize(batch: LivePcmBatch): LivePcmRecognitionResult = LivePcmRecognitionResult.NoSpeech.also { recognized++ }
        })
        assertThrows(IllegalArgumentException::class.java) {
            stream.transcribe(LiveProviderRequest(sessionId, "attempt-1", observation, file))
        }
        // The recognizer counter stays at zero, so the hash check happens before recognition.
        assertEquals(0, recognized)
    }

    @Test
    fun providerEventsPastTheCommittedAudioAreRejectedWhole() {
        val inside = LiveTranscriptEvent("event-1", "segment-1", 1, 1, 0, 1_000_000, "はい", LiveSegmentStability.STABLE)
        // This event ends at 2,000,001 µs, one microsecond past the 2,000,000 µs committed end
        // passed to validate.
        val outside = inside.copy(eventId = "event-2", segmentId = "segment-2", cursor = 2, startMonotonicUs = 1_000_000, endMonotonicUs = 2_000_001)
        val response = LiveProviderResponse(sessionId, "attempt-1", true, listOf(inside, outside))
        // Valid events are returned as given.
        assertEquals(listOf(inside), LiveProviderBoundary.validate(response.copy(events = listOf(inside)), sessionId, "attempt-1", 2_000_000))
        // A single event out of range rejects the whole response instead of being filtered out.
        assertThrows(IllegalArgumentException::class.java) { LiveProviderBoundary.validate(response, sessionId, "attempt-1", 2_000_000) }
        // A response for attempt-1 is rejected when the caller expects attempt-2.
        assertThrows(IllegalArgumentException::class.java) { LiveProviderBoundary.validate(response.copy(events = listOf(inside)), sessionId, "attempt-2", 2_000_000) }
    }

    /**
     * 32,000 bytes in a repeating 0–4 pattern: one second at 16 kHz, 16-bit mono.
     */
    private fun pcm() = ByteArray(32_000) { (it % 5).toByte() }

    /**
     * The frame count follows the sample rate (16,000 at 16 kHz, 48,000 at 48 kHz) so each chunk
     * lasts 1,000,000 µs. The byte count is frames × 2, and the path is zero-padded to eight
     * digits, as in audio/chunks/00000003.pcm. The default hash does not come from any file and
     * only matters where the real one is passed in.
     */
    private fun observation(sequence: Long, startUs: Long, format: PcmFormat = PcmFormat(16_000, 16, 1), sha256: String = "b".repeat(64)): PcmObservation {
        val frames = 16_000L * format.sampleRateHz / 16_000
        val chunk = PcmChunkReference(
            sessionId, sequence, "audio/chunks/%08d.pcm".format(sequence), startUs, frames, 1_000_000,
            frames * 2, format, sha256, "c".repeat(64),
        )
        return PcmObservation(sequence, chunk)
    }
}
