/*
 * Decides what a stored online meeting audio snapshot means once the process has restarted. The
 * MediaProjection, its playback record and any running import died with the old process, so a
 * snapshot that still claims them is closed out: an active live capture becomes ROUTE_LOST (a new
 * explicit consent is needed to resume) and an import in progress becomes FAILED. A snapshot that
 * was UNSUPPORTED only for want of Android 10 asks for consent again once the device has it.
 */
package ai.ogin.voice.onlineaudio

object OnlineMeetingAudioRecoveryPolicy {
    /**
     * Returns null when nothing changes; otherwise the next snapshot, one version higher, with the
     * API level fixed at creation kept as OnlineMeetingAudioStateStore.mutate requires.
     */
    fun afterProcessRestart(
        current: OnlineMeetingAudioSnapshot,
        currentApiLevel: Int,
        updatedEpochMs: Long,
    ): OnlineMeetingAudioSnapshot? {
        var next = current
        if (current.projectionActive) {
            next = next.copy(
                liveStatus = PlaybackLiveStatus.ROUTE_LOST,
                liveReasonCode = "playback_capture_process_restarted",
                captureEndedEpochMs = current.captureStartedEpochMs?.let { maxOf(it, updatedEpochMs) } ?: updatedEpochMs,
            )
        } else if (current.liveStatus == PlaybackLiveStatus.UNSUPPORTED &&
            current.liveReasonCode == "audio_playback_capture_requires_android_10" &&
            currentApiLevel >= 29
        ) {
            next = next.copy(
                liveStatus = PlaybackLiveStatus.CONSENT_REQUIRED,
                liveReasonCode = "media_projection_consent_required",
            )
        }
        if (current.importStatus == PlaybackImportStatus.IMPORTING) {
            next = next.copy(
                importStatus = PlaybackImportStatus.FAILED,
                importReasonCode = "audio_only_import_interrupted",
            )
        }
        return if (next == current) null else next.copy(version = current.version + 1L)
    }
}
