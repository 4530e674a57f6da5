/*
 * Maps a portable legacy workspace id onto a canonical UUID7 workspace, and refuses construction
 * unless the source matches the legacy pattern and artifact rewriting stays false.
 */
package ai.ogin.voice.identity

import ai.ogin.voice.mobilecore.portableIdPattern as legacyWorkspacePattern
import ai.ogin.voice.sync.requireCanonicalUuid7

data class LegacyWorkspaceAlias(
    val sourceWorkspaceId: String,
    val targetWorkspaceId: String,
    val artifactRewriteAllowed: Boolean = false,
) {
    init {
        require(legacyWorkspacePattern.matches(sourceWorkspaceId)) {
            "legacy workspace id is not portable"
        }
        requireCanonicalUuid7("legacy target workspace id", targetWorkspaceId)
        require(!artifactRewriteAllowed) {
            "legacy capture artifacts cannot be rewritten by identity migration"
        }
    }
}
