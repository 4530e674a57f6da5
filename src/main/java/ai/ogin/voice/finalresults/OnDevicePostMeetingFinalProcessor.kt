package ai.ogin.voice.finalresults

import ai.ogin.voice.transcription.MobileTranscriptArtifact

/** Builds an extractive final result draft from the on-device transcript of an ended meeting. */
class OnDevicePostMeetingFinalProcessor(
    private val transcript: MobileTranscriptArtifact
) : FinalResultProcessor {
    override fun process(request: FinalProcessingRequest): FinalResultDraft {
        require(
            request.sessionId == transcript.sessionId &&
                request.meetingId == transcript.meetingId &&
                request.sourceAudioSha256 == transcript.sourceAudioSha256 &&
                request.sourceAudioByteCount == request.audio.byteCount
        )
        // Reads the audio stream through to its end.
        request.audio.openStream().use {
            // The bytes are discarded; the loop ends only when read returns -1.
            val buffer = ByteArray(65536)
            while (it.read(buffer) >= 0) {
            }
        }
        // The policy never receives audio bytes, only text, captured duration and locale.
        val sentences = PostMeetingExtractivePolicy.sentences(transcript.text)
        val segments = PostMeetingExtractivePolicy.segments(
            sentences,
            request.capturedAudioDurationMs,
            transcript.locale
        )
        return FinalResultDraft(
            engineId = ENGINE_ID,
            engineRevision = ENGINE_REVISION,
            createdAtEpochMs = maxOf(transcript.createdAtEpochMs, 1),
            processedAudioDurationMs = request.capturedAudioDurationMs,
            segments = segments,
            summary = PostMeetingExtractivePolicy.summary(segments),
            decisions = PostMeetingExtractivePolicy.decisions(segments),
            todos = PostMeetingExtractivePolicy.todos(segments, transcript.createdAtEpochMs)
        )
    }

    companion object {
        const val ENGINE_ID = "android_on_device_speech_recognizer"
        const val ENGINE_REVISION = "post_meeting_extractive_v1"
    }
}
