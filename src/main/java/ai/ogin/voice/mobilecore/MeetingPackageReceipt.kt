/*
 * Holds an accepted meeting package's identifiers and hashes, validated in the constructor: an
 * instance exists only if every check passes, since any failed require throws
 * IllegalArgumentException.
 */
package ai.ogin.voice.mobilecore

import java.time.Instant

data class MeetingPackageReceipt(
    val schemaVersion: Int,
    val workspaceId: String,
    val meetingId: String,
    val sessionId: String,
    val targetDeviceIdSha256: String,
    val handoffManifestSha256: String,
    val chunkManifestSha256: String,
    val originalAudioSha256: String,
    val verifiedChunkSha256BySequence: Map<Long, String>,
    val acceptedAtUtc: Instant,
) {
    init {
        // Only schema 1 is accepted, and it is checked before any other field, so a receipt with
        // schema 2 fails here whatever its contents.
        require(schemaVersion == 1) {
            "unsupported meeting package receipt schema"
        }
        requirePortableId("workspace id", workspaceId)
        requireMeetingId(meetingId)
        requirePortableId("session id", sessionId)
        requireSha256("target device id hash", targetDeviceIdSha256)
        requireSha256("handoff manifest hash", handoffManifestSha256)
        requireSha256("chunk manifest hash", chunkManifestSha256)
        requireSha256("original audio hash", originalAudioSha256)
        // Rejects an empty map, which the per-entry loop below would otherwise pass without
        // checking anything.
        require(verifiedChunkSha256BySequence.isNotEmpty()) {
            "meeting package receipt cannot have an empty chunk set"
        }
        // The first failing entry throws, so later entries go unchecked.
        verifiedChunkSha256BySequence.forEach { (sequence, sha256) ->
            // Sequences must fit the portable path contract (1 until 100,000,000).
            require(sequence in 1L until 100_000_000L) {
                "receipt sequence is outside the portable path contract"
            }
            requireSha256("receipt chunk hash", sha256)
        }
    }
}
