/*
 * Builds and validates a record of a recording's chunks and provenance hashes for a target device.
 * fromRecording checks consent, timing and chunk presence on a RecordingSessionSnapshot, picks the
 * stored or recomputed chunk manifest hash, and copies each chunk into a HandoffChunk. The init
 * block then rejects any inconsistent combination of fields. computedChunkManifestSha256 covers
 * identity, consent, provenance and each chunk's sequence and metadata hash. sha256 additionally
 * covers the target device, the timestamp, the finalized flag, the audio hash and every chunk's
 * path, size and content hash.
 */
package ai.ogin.voice.mobilecore

/**
 * Manifest of a recording's chunks and provenance hashes, prepared for handoff to a desktop device.
 */
data class DesktopHandoffManifest(
    val schemaVersion: Int,
    val workspaceId: String,
    val meetingId: String,
    val sessionId: String,
    val targetDeviceIdSha256: String,
    val createdAtUtc: java.time.Instant,
    val consentSha256: String,
    val captureProvenanceSha256: String,
    val recordingFinalized: Boolean,
    val chunkManifestSha256: String,
    val originalAudioSha256: String?,
    val chunks: List<HandoffChunk>
) {
    init {
        require(schemaVersion == 1) { "unsupported handoff schema" }
        requirePortableId("workspace id", workspaceId)
        requireMeetingId(meetingId)
        requirePortableId("session id", sessionId)
        requireSha256("target device id hash", targetDeviceIdSha256)
        requireSha256("consent hash", consentSha256)
        requireSha256("capture provenance hash", captureProvenanceSha256)
        requireSha256("chunk manifest hash", chunkManifestSha256)
        originalAudioSha256?.let { requireSha256("original audio hash", it) }
        require(chunks.isNotEmpty()) { "handoff manifest cannot be empty" }
        // Sequences must run 1, 2, 3… in list order; for example, [1, 2, 4] fails at index 2
        // because 4 is not 3.
        require(chunks.mapIndexed { index, chunk -> chunk.sequence == index + 1L }.all { it }) { "handoff chunks must be contiguous and ordered" }
        // A finalized manifest must carry an original audio hash, and an unfinalized one must not.
        require(recordingFinalized == (originalAudioSha256 != null)) { "finalized handoff and original audio provenance must agree" }
        // The stored hash must equal one recomputed from these fields, so altering any chunk's
        // sequence or metadata hash, or the identity and consent fields, makes construction throw.
        require(chunkManifestSha256 == computedChunkManifestSha256()) { "handoff chunk manifest hash does not match its chunks" }
    }

    /**
     * Recomputed on every access. Each chunk contributes five values in a fixed order, so
     * reordering chunks or their fields changes the hash.
     */
    val sha256: String get() = CanonicalSha256.of(
        "ogin.mobile.desktop_handoff.v1", schemaVersion, workspaceId, meetingId, sessionId,
        targetDeviceIdSha256, CanonicalSha256.instant(createdAtUtc), consentSha256, captureProvenanceSha256,
        recordingFinalized, chunkManifestSha256, originalAudioSha256,
        *chunks.flatMap { listOf(it.sequence, it.relativePath, it.byteCount, it.sha256, it.metadataSha256) }.toTypedArray()
    )

    fun computedChunkManifestSha256(): String = CanonicalSha256.of(
        "ogin.mobile.chunk_manifest.v1",
        schemaVersion,
        workspaceId,
        meetingId,
        sessionId,
        consentSha256,
        captureProvenanceSha256,
        *chunks.flatMap { listOf(it.sequence, it.metadataSha256) }.toTypedArray()
    )

    companion object {
        fun fromRecording(
            recording: RecordingSessionSnapshot,
            targetDeviceIdSha256: String,
            createdAtUtc: java.time.Instant
        ): DesktopHandoffManifest {
            require(recording.consent.desktopHandoffApproved) { "desktop handoff requires explicit consent" }
            require(!createdAtUtc.isBefore(recording.createdAtUtc)) { "handoff creation predates the recording session" }
            require(recording.chunks.isNotEmpty()) { "handoff requires at least one durable chunk" }
            // A CAPTURED recording must already hold a manifest hash that still matches a fresh
            // computation. Any other state gets a freshly computed hash.
            val chunkManifest = if (recording.state == RecordingState.CAPTURED) {
                requireNotNull(recording.chunkManifestSha256) { "captured recording has no manifest hash" }.also {
                    require(it == recording.computedChunkManifestSha256()) { "captured recording manifest provenance is stale" }
                }
            } else {
                recording.computedChunkManifestSha256()
            }
            return DesktopHandoffManifest(
                schemaVersion = 1,
                workspaceId = recording.workspaceId,
                meetingId = recording.meetingId,
                sessionId = recording.sessionId,
                targetDeviceIdSha256 = targetDeviceIdSha256,
                createdAtUtc = createdAtUtc,
                consentSha256 = recording.consent.sha256,
                captureProvenanceSha256 = recording.computedInputProvenanceSha256(),
                recordingFinalized = recording.state == RecordingState.CAPTURED,
                chunkManifestSha256 = chunkManifest,
                originalAudioSha256 = recording.originalAudioSha256,
                chunks = recording.chunks.map {
                    HandoffChunk(it.sequence, it.relativePath, it.byteCount, it.sha256, it.metadataSha256)
                }
            )
        }
    }
}
