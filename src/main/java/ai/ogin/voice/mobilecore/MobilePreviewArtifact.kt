/*
 * Records the provenance of an on-device preview transcript: source audio, chunk manifest, consent
 * and transcript hashes, model provenance, timings and device snapshots taken at start and end.
 * The constructor rejects any instance that is not schema 1, claims another revision kind or
 * Desktop FINAL equivalence, alters the quality disclosure, or has timestamps out of order.
 * fromCapturedRecording builds an artifact from a captured recording, checking its state, consent
 * and manifest freshness and copying its identifiers and hashes. A real-time factor and a
 * canonical hash are derived once, after validation.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

data class MobilePreviewArtifact(
  val schemaVersion: Int,
  val workspaceId: String,
  val meetingId: String,
  val sourceOriginalAudioSha256: String,
  val sourceChunkManifestSha256: String,
  val consentSha256: String,
  val transcriptArtifactSha256: String,
  val model: MobilePreviewModelProvenance,
  val generatedAtUtc: Instant,
  val audioDurationUs: Long,
  val processingDurationUs: Long,
  val deviceAtStart: DeviceProcessingSnapshot,
  val deviceAtEnd: DeviceProcessingSnapshot,
  val revisionKind: String = "mobile_preview",
  val desktopFinalEquivalent: Boolean = false,
  val qualityDisclosure: String = "Technical Preview: on-device text may be less accurate than Desktop FINAL.",
) {
  // Validation runs before the derived properties below are computed.
  init {
    require(schemaVersion == 1) { "unsupported preview artifact schema" }
    requirePortableId("workspace id", workspaceId)
    requireMeetingId(meetingId)
    requireSha256("source original audio hash", sourceOriginalAudioSha256)
    requireSha256("source chunk manifest hash", sourceChunkManifestSha256)
    requireSha256("consent hash", consentSha256)
    requireSha256("preview transcript artifact hash", transcriptArtifactSha256)
    require(audioDurationUs > 0) { "audio duration must be positive" }
    require(processingDurationUs > 0) { "processing duration must be positive" }
    // These three parameters have defaults, but the checks make any other value throw
    // IllegalArgumentException, so every valid artifact carries the same kind, flag and disclosure
    // text, and all three still feed the hash.
    require(revisionKind == "mobile_preview") { "mobile preview cannot claim another revision kind" }
    require(!desktopFinalEquivalent) { "mobile preview cannot claim Desktop FINAL equivalence" }
    require(
      qualityDisclosure ==
        "Technical Preview: on-device text may be less accurate than Desktop FINAL.",
    ) { "mobile preview quality disclosure cannot be removed or changed" }
    // Together with the next check this enforces deviceAtStart <= deviceAtEnd <= generatedAtUtc;
    // equal instants pass.
    require(!deviceAtEnd.observedAtUtc.isBefore(deviceAtStart.observedAtUtc)) {
      "preview device observations are out of order"
    }
    require(!generatedAtUtc.isBefore(deviceAtEnd.observedAtUtc)) {
      "preview artifact predates its final device observation"
    }
  }

  /**
   * Processing time over audio time, e.g. 30_000_000 us of processing for 60_000_000 us of audio
   * gives 0.5; init guarantees a positive denominator.
   */
  val measuredRealTimeFactor: Double = processingDurationUs.toDouble() / audioDurationUs

  /**
   * Fields are hashed in this fixed order under a domain tag, so reordering, adding or removing
   * one changes every artifact hash. The model contributes only its own sha256, and instants go
   * through CanonicalSha256.instant.
   */
  val sha256: String = CanonicalSha256.of(
    "ogin.mobile.preview_artifact.v1",
    schemaVersion,
    workspaceId,
    meetingId,
    sourceOriginalAudioSha256,
    sourceChunkManifestSha256,
    consentSha256,
    transcriptArtifactSha256,
    model.sha256,
    CanonicalSha256.instant(generatedAtUtc),
    audioDurationUs,
    processingDurationUs,
    CanonicalSha256.instant(deviceAtStart.observedAtUtc),
    deviceAtStart.batteryPercent,
    deviceAtStart.charging,
    deviceAtStart.thermalLevel.wireValue,
    deviceAtStart.storageAvailableBytes,
    deviceAtStart.previewRealTimeFactor,
    CanonicalSha256.instant(deviceAtEnd.observedAtUtc),
    deviceAtEnd.batteryPercent,
    deviceAtEnd.charging,
    deviceAtEnd.thermalLevel.wireValue,
    deviceAtEnd.storageAvailableBytes,
    deviceAtEnd.previewRealTimeFactor,
    revisionKind,
    desktopFinalEquivalent,
    qualityDisclosure,
  )

  companion object {
    // Same literal that the init check and the revisionKind default require.
    const val REVISION_KIND = "mobile_preview"

    // Only the recording-derived checks live here; the constructor's init still validates formats,
    // durations and ordering.
    fun fromCapturedRecording(
      recording: RecordingSessionSnapshot,
      transcriptArtifactSha256: String,
      model: MobilePreviewModelProvenance,
      generatedAtUtc: Instant,
      audioDurationUs: Long,
      processingDurationUs: Long,
      deviceAtStart: DeviceProcessingSnapshot,
      deviceAtEnd: DeviceProcessingSnapshot,
    ): MobilePreviewArtifact {
      require(recording.state == RecordingState.CAPTURED) {
        "preview artifact requires a captured recording"
      }
      require(recording.consent.onDevicePreviewApproved) {
        "on-device preview requires explicit consent"
      }
      // The stored manifest hash must equal one recomputed from the current chunks, so chunks
      // changed after hashing are rejected.
      require(recording.chunkManifestSha256 == recording.computedChunkManifestSha256()) {
        "preview source manifest provenance is stale"
      }
      // Processing may not start before the recording's last update.
      require(!deviceAtStart.observedAtUtc.isBefore(recording.updatedAtUtc)) {
        "preview processing predates capture completion"
      }
      return MobilePreviewArtifact(
        schemaVersion = 1,
        workspaceId = recording.workspaceId,
        meetingId = recording.meetingId,
        sourceOriginalAudioSha256 = requireNotNull(recording.originalAudioSha256),
        sourceChunkManifestSha256 = requireNotNull(recording.chunkManifestSha256),
        consentSha256 = recording.consent.sha256,
        transcriptArtifactSha256 = transcriptArtifactSha256,
        model = model,
        generatedAtUtc = generatedAtUtc,
        audioDurationUs = audioDurationUs,
        processingDurationUs = processingDurationUs,
        deviceAtStart = deviceAtStart,
        deviceAtEnd = deviceAtEnd,
      )
    }
  }
}
