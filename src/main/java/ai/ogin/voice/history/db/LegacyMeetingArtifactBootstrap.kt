/*
 * Describes one file owned by a legacy meeting session, rejecting bad values when it is built.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingArtifactKind
import ai.ogin.voice.history.MeetingArtifactRef
import ai.ogin.voice.history.MeetingArtifactRoot

data class LegacyMeetingArtifactBootstrap(
  val sessionId: String,
  val kind: MeetingArtifactKind,
  val root: MeetingArtifactRoot,
  val relativePath: String,
  val byteCount: Long,
  val sha256: String,
) {
  init {
    // The session id must be "session-" followed by exactly 32 lowercase hex digits, so uppercase
    // hex fails.
    require(Regex("session-[0-9a-f]{32}").matches(sessionId))
    // Built only to run the artifact reference's own validation.
    MeetingArtifactRef(kind, root, relativePath, byteCount, sha256)
  }
}
