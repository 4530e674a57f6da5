/*
 * Builds an immutable record of the ids that tie a captured meeting to a user, workspace and
 * device, and rejects it at construction unless all four ids pass the canonical UUID7 check and
 * the artifact workspace follows the rule for new or legacy capture.
 */
package ai.ogin.voice.identity

import ai.ogin.voice.mobilecore.portableIdPattern as legacyWorkspacePattern
import ai.ogin.voice.sync.requireCanonicalUuid7

/**
 * Identity bound to a captured meeting.
 *
 * A new capture artifact uses its canonical UUID7 workspace. Only a portable
 * legacy-shaped workspace id may remain as the artifact workspace, unchanged.
 */
data class CaptureMeetingIdentityBinding(
    val meetingId: String,
    val userId: String,
    val canonicalWorkspaceId: String,
    val deviceId: String,
    val artifactWorkspaceId: String,
    val legacyWorkspaceId: String? = null,
) {
    init {
        requireCanonicalUuid7("meeting id", meetingId)
        requireCanonicalUuid7("user id", userId)
        requireCanonicalUuid7("canonical workspace id", canonicalWorkspaceId)
        requireCanonicalUuid7("device id", deviceId)
        // With no legacy id, the artifact must sit in the canonical workspace; with one, it must
        // keep that legacy id exactly.
        if (legacyWorkspaceId == null) {
            require(artifactWorkspaceId == canonicalWorkspaceId) {
                "new capture artifact identity must use its canonical workspace"
            }
        } else {
            require(legacyWorkspacePattern.matches(legacyWorkspaceId)) {
                "legacy workspace id is not portable"
            }
            require(artifactWorkspaceId == legacyWorkspaceId) {
                "legacy artifact workspace must remain unchanged"
            }
        }
    }

    val isLegacy: Boolean
        get() = legacyWorkspaceId != null
}
