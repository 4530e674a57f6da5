/*
 * Builds a canonical text manifest of one capture snapshot and its ordered chunk records, then
 * hashes it with Sha256.text. The snapshot's workspace id picks the manifest version, and the
 * version decides whether that id enters the text. Each field goes on its own newline-terminated
 * line, so field order and list order both affect the digest.
 */
package ai.ogin.voice.capture

object ChunkManifestDigest {
    const val LEGACY_VERSION = 1
    const val WORKSPACE_BOUND_VERSION = 2

    // The local-mobile workspace keeps the legacy manifest, which omits the workspace id.
    fun versionFor(snapshot: CaptureSnapshot): Int = if (snapshot.workspaceId == "local-mobile") {
        LEGACY_VERSION
    } else {
        WORKSPACE_BOUND_VERSION
    }

    fun sha256(
        snapshot: CaptureSnapshot,
        chunks: List<ChunkRecord>,
    ): String {
        val version = versionFor(snapshot)
        val canonical = buildString {
            // The version number is part of the hashed text, so identical inputs give different
            // digests under versions 1 and 2.
            append("ogin.android.chunk_manifest.v").append(version).append('\n')
            // Only version 2 adds a workspace line; for local-mobile the meeting id directly
            // follows the header.
            if (version == WORKSPACE_BOUND_VERSION) append(snapshot.workspaceId).append('\n')
            append(snapshot.meetingId).append('\n')
            append(snapshot.sessionId).append('\n')
            append(snapshot.sampleRateHz).append('\n')
            append(snapshot.channelCount).append('\n')
            append(snapshot.deviceFingerprint).append('\n')
            append(snapshot.requestedChannelMode).append('\n')
            // Null values become fixed words, so each field still takes exactly one line.
            append(snapshot.requestedChannelCount ?: "auto").append('\n')
            append(snapshot.audioSource ?: "unknown").append('\n')
            append(snapshot.digitalGainDb).append('\n')
            append(snapshot.clipGuardActivationCount).append('\n')
            append("${snapshot.noiseSuppressionRequested}:${snapshot.noiseSuppressionApplied}:${snapshot.noiseSuppressionStatus}\n")
            append("software_mute_scope=app_pcm_only\n")
            // requireNotNull throws IllegalArgumentException if any mute interval is still open,
            // so hashing needs every interval closed.
            snapshot.softwareMuteIntervals.forEach { append("mute:${it.startOffsetUs}:${requireNotNull(it.endOffsetUs)}\n") }
            // Chunks are hashed in list order, e.g. "1:3200:800:0:<hash>"; reordering the list
            // changes the digest.
            chunks.forEach { append("${it.sequence}:${it.byteCount}:${it.frameCount}:${it.startOffsetUs}:${it.sha256}\n") }
        }
        return Sha256.text(canonical)
    }
}
