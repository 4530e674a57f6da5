/*
 * Turns verified PCM chunk files into transcript events. Each chunk is passed to an accumulator,
 * and the recognizer runs only when a whole batch is ready. Every request is checked against the
 * stream's session and attempt ids, and against the chunk's size and SHA-256, before its bytes are
 * read. Recognized text is cleaned, capped and numbered with a per-stream counter, and close ends
 * both the stream and the recognizer.
 */
package ai.ogin.voice.live

import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.mobilecore.LiveLanguageSignal
import ai.ogin.voice.mobilecore.LiveSegmentStability
import ai.ogin.voice.mobilecore.LiveTranscriptEvent
import java.io.IOException

class BufferedOnDeviceLiveAsrStream(
    private val sessionId: String,
    private val connectionAttemptId: String,
    private val recognizer: LivePcmRecognizer,
    private val accumulator: LivePcmBatchAccumulator = LivePcmBatchAccumulator(),
) : LiveAsrStream {
    /**
     * Count of events issued so far; the first event gets 1, which gives ids such as
     * android-live-event-1.
     */
    private var cursor = 0L
    private var closed = false

    @Throws(IOException::class)
    override fun transcribe(request: LiveProviderRequest): LiveProviderResponse {
        // A call after close fails with IllegalStateException, and a request that does not match
        // fails with IllegalArgumentException.
        check(!closed)
        require(request.sessionId == sessionId)
        require(request.connectionAttemptId == connectionAttemptId)
        val observation = request.observation
        require(observation.chunk.recordingSessionId == sessionId)
        // Only whole chunks are accepted: the observation must start at frame 0 and cover every
        // frame of the chunk.
        require(observation.offsetFrames == 0L)
        require(observation.frameCount == observation.chunk.frameCount)
        require(request.pcmFile.isFile)
        require(request.pcmFile.length() == observation.referencedByteCount)
        // Empty files and files over 4 MiB (4,194,304 bytes) are rejected before hashing.
        require(request.pcmFile.length() in 1..MAX_PCM_CHUNK_BYTES)
        require(
            DurableCaptureFiles.sha256(request.pcmFile) ==
                observation.chunk.contentSha256,
        )
        val pcm = request.pcmFile.readBytes()
        // A null batch means the accumulator is still collecting, so the reply carries no events
        // but still reports transcription as available.
        val batch = accumulator.append(observation, pcm)
            ?: return LiveProviderResponse(
                sessionId = sessionId,
                connectionAttemptId = connectionAttemptId,
                acceptedWork = true,
                events = emptyList(),
            )
        val events = when (val result = recognizer.recognize(batch)) {
            LivePcmRecognitionResult.NoSpeech -> emptyList()
            is LivePcmRecognitionResult.Failed ->
                throw LiveAsrFailureException(result.code)
            is LivePcmRecognitionResult.Speech -> {
                // Control characters other than tab, line feed and carriage return become spaces,
                // then each run of spaces and tabs shrinks to one space; line breaks survive.
                val normalized = result.text
                    .replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), " ")
                    .replace(Regex("[ \\t]+"), " ")
                    .trim()
                    .let { text ->
                        if (text.length <= MAX_TRANSCRIPT_EVENT_CHARS) {
                            text
                        } else {
                            // Do not leave half of a surrogate pair at the cut.
                            val bounded = text.take(MAX_TRANSCRIPT_EVENT_CHARS)
                            // When 32,768 characters are kept and the last one is a high
                            // surrogate, 32,767 remain.
                            if (bounded.lastOrNull()?.isHighSurrogate() == true) {
                                bounded.dropLast(1)
                            } else {
                                bounded
                            }
                        }
                    }
                // If cleaning leaves an empty string, event rejects it with
                // IllegalArgumentException.
                listOf(event(batch, normalized))
            }
        }
        return LiveProviderResponse(
            sessionId = sessionId,
            connectionAttemptId = connectionAttemptId,
            acceptedWork = true,
            events = events,
        )
    }

    override fun close() {
        if (closed) {
            return
        }
        closed = true
        // Buffered PCM is cleared before the recognizer is closed; a second close does nothing.
        accumulator.reset()
        recognizer.close()
    }

    private fun event(
        batch: LivePcmBatch,
        normalized: String,
    ): LiveTranscriptEvent {
        require(normalized.isNotBlank())
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        cursor = Math.addExact(cursor, 1L)
        return LiveTranscriptEvent(
            eventId = "android-live-event-$cursor",
            segmentId = "android-live-segment-$cursor",
            cursor = cursor,
            revision = cursor,
            startMonotonicUs = batch.startMonotonicUs,
            endMonotonicUs = batch.endMonotonicUs,
            text = normalized,
            stability = LiveSegmentStability.STABLE,
            language = LiveLanguageSignal.detected(LANGUAGE_TAG),
        )
    }

    private companion object {
        const val MAX_PCM_CHUNK_BYTES = 4L * 1024L * 1024L
        const val LANGUAGE_TAG = "ja-JP"
        const val MAX_TRANSCRIPT_EVENT_CHARS = 32 * 1024
    }
}
