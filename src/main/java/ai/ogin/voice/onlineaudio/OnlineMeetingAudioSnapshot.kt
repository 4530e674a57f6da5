/*
 * Immutable record of one session's online meeting audio state: live playback capture status and
 * counters, plus import status and artifact. The init block rejects any combination of fields that
 * breaks its rules, so every instance that exists is consistent. initial builds the version-0
 * starting point from the device API level.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.mobilecore.requireReasonCode
import ai.ogin.voice.mobilecore.requireSessionId

data class OnlineMeetingAudioSnapshot(
    val sessionId: String,
    val version: Long,
    val apiLevel: Int,
    val liveStatus: PlaybackLiveStatus,
    val liveReasonCode: String?,
    val consentEpochMs: Long?,
    val captureStartedEpochMs: Long?,
    val captureEndedEpochMs: Long?,
    val liveChunkCount: Int,
    val livePcmByteCount: Long,
    val sampleRateHz: Int?,
    val channelCount: Int?,
    val importStatus: PlaybackImportStatus,
    val importReasonCode: String?,
    val importedArtifact: AudioOnlyImportArtifact?,
    val videoPersisted: Boolean = false
) {
    /**
     * Computed from liveStatus on each read rather than stored, so it cannot disagree with it; it
     * is true for STARTING, CAPTURING and NO_ELIGIBLE_AUDIO.
     */
    val projectionActive: Boolean get() = liveStatus in ACTIVE_LIVE_STATUSES

    init {
        requireSessionId(sessionId)
        require(version >= 0)
        require(apiLevel >= 1)
        liveReasonCode?.let(::requireReasonCode)
        importReasonCode?.let(::requireReasonCode)
        consentEpochMs?.let { require(it > 0) }
        captureStartedEpochMs?.let { require(it > 0) }
        captureEndedEpochMs?.let { require(it > 0) }
        // The end time may equal the start time but not precede it, and this is checked only when
        // both are known.
        if (captureStartedEpochMs != null && captureEndedEpochMs != null) {
            require(captureEndedEpochMs >= captureStartedEpochMs)
        }
        require(liveChunkCount in 0..MAX_LIVE_CHUNKS)
        require(livePcmByteCount >= 0)
        // Bytes without chunks are rejected: zero chunks forces zero bytes, while chunks with zero
        // bytes are allowed.
        require(liveChunkCount != 0 || livePcmByteCount == 0L)
        // The audio format is all-or-nothing: sample rate and channel count are both null or both
        // set, for example 48_000 with 2 channels.
        require((sampleRateHz == null) == (channelCount == null))
        sampleRateHz?.let { require(it in 8_000..192_000) }
        channelCount?.let { require(it in 1..2) }
        // Any active live status needs a recorded consent time.
        require(liveStatus !in ACTIVE_LIVE_STATUSES || consentEpochMs != null)
        // STARTING is active but not listed here, so it may lack a capture start time and format,
        // while CAPTURING and NO_ELIGIBLE_AUDIO need both.
        if (liveStatus == PlaybackLiveStatus.CAPTURING ||
            liveStatus == PlaybackLiveStatus.NO_ELIGIBLE_AUDIO
        ) {
            require(captureStartedEpochMs != null)
            require(sampleRateHz != null && channelCount != null)
        }
        // IMPORTED needs an artifact, while other import statuses may still carry one.
        require(importStatus != PlaybackImportStatus.IMPORTED || importedArtifact != null)
        require(!videoPersisted) { "online meeting audio state cannot persist video" }
        // Neither the snapshot nor its imported artifact may mark video as persisted, and a null
        // artifact passes.
        require(importedArtifact?.videoPersisted != true)
    }

    companion object {
        const val MAX_LIVE_CHUNKS: Int = 86_400
        val ACTIVE_LIVE_STATUSES: Set<PlaybackLiveStatus> = setOf(
            PlaybackLiveStatus.STARTING,
            PlaybackLiveStatus.CAPTURING,
            PlaybackLiveStatus.NO_ELIGIBLE_AUDIO
        )

        /**
         * For apiLevel 28 this yields UNSUPPORTED with the Android 10 reason code, and for 29 or
         * above it yields CONSENT_REQUIRED. Counters are zero, no time is recorded and import is
         * IDLE, which passes every init check.
         */
        fun initial(sessionId: String, apiLevel: Int): OnlineMeetingAudioSnapshot =
            OnlineMeetingAudioSnapshot(
                sessionId = sessionId,
                version = 0,
                apiLevel = apiLevel,
                liveStatus = if (apiLevel >= 29) {
                    PlaybackLiveStatus.CONSENT_REQUIRED
                } else {
                    PlaybackLiveStatus.UNSUPPORTED
                },
                liveReasonCode = if (apiLevel >= 29) {
                    "media_projection_consent_required"
                } else {
                    "audio_playback_capture_requires_android_10"
                },
                consentEpochMs = null,
                captureStartedEpochMs = null,
                captureEndedEpochMs = null,
                liveChunkCount = 0,
                livePcmByteCount = 0,
                sampleRateHz = null,
                channelCount = null,
                importStatus = PlaybackImportStatus.IDLE,
                importReasonCode = null,
                importedArtifact = null
            )
    }
}
