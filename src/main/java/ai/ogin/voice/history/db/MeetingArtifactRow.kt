/*
 * Defines the stored form of one meeting artifact, which refuses at construction any values that
 * the domain types would reject, so a row that exists always holds the same checked values as a
 * MeetingArtifactRef.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingArtifactKind
import ai.ogin.voice.history.MeetingArtifactRef
import ai.ogin.voice.history.MeetingArtifactRoot

/**
 * One stored artifact of a meeting session.
 *
 * Detail columns mirror [MeetingArtifactRef] (kind/root wire names,
 * plus [byteCount] and [sha256]); the typed-enum fields become
 * wire-name `String`s on the row. [sessionId] ties the row to its
 * parent meeting.
 */
data class MeetingArtifactRow(
    val sessionId: String,
    val kindWireName: String,
    val rootWireName: String,
    val relativePath: String,
    val byteCount: Long,
    val sha256: String,
) {
    /**
     * Runs on every construction, including copy(), so an altered copy is checked too.
     */
    init {
        // This is the same pattern MeetingRow uses, so artifact rows share their parent's
        // session-id format; require throws IllegalArgumentException on a mismatch.
        require(MeetingRow.SESSION_ID_PATTERN.matches(sessionId))
        // Validate wire names by round-tripping through the domain types
        // so the row can never carry an unknown discriminant.
        val kind = MeetingArtifactKind.fromWireName(kindWireName)
        val root = MeetingArtifactRoot.fromWireName(rootWireName)
        // Round-trip through the domain type validates the remaining fields.
        MeetingArtifactRef(
            kind = kind,
            root = root,
            relativePath = relativePath,
            byteCount = byteCount,
            sha256 = sha256,
        )
    }
}
