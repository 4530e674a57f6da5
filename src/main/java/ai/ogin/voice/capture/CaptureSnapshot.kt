/*
 * Holds one capture session's state as an immutable value whose constructor rejects any
 * inconsistent combination of fields. The init block checks field formats and ranges first, then
 * rules that tie fields to the phase: device and audio-format data, open mute intervals, output
 * hashes and handoff data, and the recovery origin. Callers move between states with copy or
 * withAdvancedVersion, and each of these runs the same checks. elapsedMs reads the recorded
 * duration against a monotonic clock supplied by the caller.
 */
package ai.ogin.voice.capture

data class CaptureSnapshot(
    val schemaVersion: Int = 1,
    val version: Long,
    val sessionId: String,
    val meetingId: String,
    /** Local workspace, or a canonical lowercase UUIDv7. */
    val workspaceId: String = "local-mobile",
    val phase: CapturePhase,
    val recoverableFrom: CapturePhase? = null,
    val createdAtEpochMs: Long,
    val startedAtEpochMs: Long? = null,
    val activeStartedElapsedMs: Long? = null,
    val accumulatedDurationMs: Long = 0,
    val heartbeatEpochMs: Long,
    val deviceId: Int? = null,
    val deviceFingerprint: String? = null,
    val deviceDisplayName: String? = null,
    val deviceTransport: String? = null,
    val sampleRateHz: Int? = null,
    val channelCount: Int? = null,
    val requestedChannelCount: Int? = null,
    val requestedChannelMode: String = "auto",
    val audioSource: Int? = null,
    val digitalGainDb: Int = 0,
    val noiseSuppressionRequested: Boolean = false,
    val noiseSuppressionApplied: Boolean = false,
    val noiseSuppressionStatus: String = "off_by_user",
    val softwareMuteEnabled: Boolean = false,
    val softwareMuteIntervals: List<SoftwareMuteInterval> = emptyList(),
    val clipGuardActivationCount: Long = 0,
    val nextSequence: Long = 1,
    val totalPcmBytes: Long = 0,
    val leftLevelPercent: Int = 0,
    val rightLevelPercent: Int = 0,
    val originalAudioSha256: String? = null,
    val chunkManifestSha256: String? = null,
    val handoffPackagePath: String? = null,
    val handoffPackageSha256: String? = null,
    val handoffPackageByteCount: Long? = null,
    val handoffQueuedAtEpochMs: Long? = null,
    val errorCode: String? = null,
    val userMessage: String? = null,
) {
    // Every require throws IllegalArgumentException on failure, and copy() goes through this
    // constructor, so an invalid transition can never yield an instance.
    init {
        require(schemaVersion == 1)
        require(version >= 0)
        // The expected form is "session-" followed by 32 lowercase hex digits, which is exactly
        // what new() produces by stripping the four dashes from meetingId.
        require(sessionId.matches(Regex("session-[0-9a-f]{32}")))
        // Accepts only a lowercase hyphenated UUID whose version digit is 7 and whose variant
        // digit is 8, 9, a or b.
        require(meetingId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")))
        require(
            workspaceId == "local-mobile" ||
                workspaceId.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"))
        ) {
            "capture workspace must be local-mobile or a canonical lowercase UUIDv7"
        }
        require(accumulatedDurationMs >= 0)
        require(nextSequence > 0)
        require(totalPcmBytes >= 0)
        require(leftLevelPercent in 0..100 && rightLevelPercent in 0..100)
        require(deviceId == null || deviceId >= 0)
        // Sample rate and channel count must both be set or both be null.
        require((sampleRateHz == null) == (channelCount == null))
        require(sampleRateHz == null || sampleRateHz in 8_000..192_000)
        require(channelCount == null || channelCount in 1..2)
        require(requestedChannelCount == null || requestedChannelCount in 1..2)
        // An unknown wire name fails at requireNotNull. The channel count the mode carries, null
        // included, must equal requestedChannelCount.
        val requestedMode = requireNotNull(CaptureChannelMode.fromWireName(requestedChannelMode))
        require(requestedMode.channelCount == requestedChannelCount)
        require(audioSource == null || audioSource >= 0)
        require(digitalGainDb in -12..12)
        // Suppression can be marked applied only if it was also requested.
        require(!noiseSuppressionApplied || noiseSuppressionRequested)
        require(noiseSuppressionStatus.matches(Regex("[a-z0-9_]{1,64}")))
        require(clipGuardActivationCount >= 0)
        SoftwareMuteTimeline.validate(softwareMuteIntervals)
        // Once software mute is disabled, the last interval must have an end offset. An open
        // interval is allowed only while mute stays enabled.
        require(
            softwareMuteEnabled ||
                softwareMuteIntervals.isEmpty() ||
                softwareMuteIntervals.last().endOffsetUs != null,
        )
        require(deviceFingerprint == null || deviceFingerprint.matches(Regex("[0-9a-f]{64}")))
        require(deviceDisplayName == null || deviceDisplayName.isNotBlank() && deviceDisplayName.length <= 256)
        require(deviceTransport == null || deviceTransport.isNotBlank() && deviceTransport.length <= 64)
        require(originalAudioSha256 == null || originalAudioSha256.matches(Regex("[0-9a-f]{64}")))
        require(chunkManifestSha256 == null || chunkManifestSha256.matches(Regex("[0-9a-f]{64}")))
        require(handoffPackagePath == null || handoffPackagePath.isNotBlank() && handoffPackagePath.length <= 1_024)
        require(handoffPackageSha256 == null || handoffPackageSha256.matches(Regex("[0-9a-f]{64}")))
        require(handoffPackageByteCount == null || handoffPackageByteCount > 0)
        require(errorCode == null || errorCode.matches(Regex("[a-z0-9_]{1,64}")))
        require(userMessage == null || userMessage.isNotBlank() && userMessage.length <= 512)

        // All of these phases need the full device identity and a fixed audio format, so IDLE-like
        // phases are the only ones allowed without them.
        if (phase in setOf(CapturePhase.RECORDING, CapturePhase.PAUSED, CapturePhase.FINALIZING, CapturePhase.COMPLETE, CapturePhase.RECOVERY_NEEDED)) {
            require(
                deviceId != null &&
                    deviceFingerprint != null &&
                    deviceDisplayName != null &&
                    deviceTransport != null
            )
            require(
                sampleRateHz != null &&
                    channelCount != null
            )
            // If the requested mode fixes a channel count, the actual count must match it. For
            // example, a mode that carries 2 together with channelCount 1 is rejected.
            if (CaptureChannelMode.fromWireName(requestedChannelMode)?.channelCount != null) {
                require(
                    channelCount != null &&
                        CaptureChannelMode.fromWireName(requestedChannelMode)?.channelCount == channelCount
                )
            }
        }
        // Apart from the mute flag rule above, an interval that is still open is allowed only in
        // RECORDING or RECOVERY_NEEDED.
        require(
            phase == CapturePhase.RECORDING ||
                phase == CapturePhase.RECOVERY_NEEDED ||
                softwareMuteIntervals.isEmpty() ||
                softwareMuteIntervals.last().endOffsetUs != null
        )
        // The audio and manifest hashes and all four handoff fields are either all present, in
        // COMPLETE, or all null, in every other phase.
        if (phase == CapturePhase.COMPLETE) {
            require(originalAudioSha256 != null && chunkManifestSha256 != null)
            require(
                handoffPackagePath != null &&
                    handoffPackageSha256 != null &&
                    handoffPackageByteCount != null &&
                    handoffQueuedAtEpochMs != null,
            )
        } else {
            require(originalAudioSha256 == null && chunkManifestSha256 == null)
            require(
                handoffPackagePath == null &&
                    handoffPackageSha256 == null &&
                    handoffPackageByteCount == null &&
                    handoffQueuedAtEpochMs == null,
            )
        }
        // recoverableFrom must be RECORDING, PAUSED or FINALIZING in RECOVERY_NEEDED, and null in
        // every other phase.
        if (phase == CapturePhase.RECOVERY_NEEDED) {
            require(recoverableFrom in setOf(CapturePhase.RECORDING, CapturePhase.PAUSED, CapturePhase.FINALIZING))
        } else {
            require(recoverableFrom == null)
        }
    }

    // Adds time since activeStartedElapsedMs only while recording. The clamp means a clock reading
    // earlier than that start adds nothing. With accumulated 5000, start 1000 and now 3500 the
    // result is 7500, and with now 900 it stays 5000.
    fun elapsedMs(nowElapsedMs: Long): Long =
        if (phase == CapturePhase.RECORDING && activeStartedElapsedMs != null) {
            accumulatedDurationMs + (nowElapsedMs - activeStartedElapsedMs).coerceAtLeast(0)
        } else {
            accumulatedDurationMs
        }

    // addExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE. The heartbeat is
    // updated in the same copy.
    fun withAdvancedVersion(nowEpochMs: Long): CaptureSnapshot =
        copy(version = Math.addExact(version, 1), heartbeatEpochMs = nowEpochMs)

    companion object {
        // Starts at version 0 in IDLE with no device or format data. The sessionId is derived from
        // the new meetingId, so init rejects the result if Uuid7.new returns a string outside the
        // meetingId pattern.
        fun new(nowEpochMs: Long, workspaceId: String = "local-mobile"): CaptureSnapshot {
            val meetingId = Uuid7.new(nowEpochMs)
            return CaptureSnapshot(
                version = 0,
                sessionId = "session-${meetingId.replace("-", "")}",
                meetingId = meetingId,
                workspaceId = workspaceId,
                phase = CapturePhase.IDLE,
                createdAtEpochMs = nowEpochMs,
                heartbeatEpochMs = nowEpochMs,
            )
        }
    }
}
