/*
 * Binds a capture to the local identity. New captures use the identity's own workspace throughout.
 * Existing captures keep their stored artifact workspace and write into the target workspace that
 * an alias maps it to.
 */
package ai.ogin.voice.identity

object CaptureIdentityMigration {
    fun forNewCapture(
        identity: LocalIdentitySnapshot,
        meetingId: String,
    ): CaptureMeetingIdentityBinding = CaptureMeetingIdentityBinding(
        meetingId = meetingId,
        userId = identity.userId,
        canonicalWorkspaceId = identity.workspaceId,
        deviceId = identity.deviceId,
        artifactWorkspaceId = identity.workspaceId,
    )

    fun forExistingCapture(
        identity: LocalIdentitySnapshot,
        meetingId: String,
        persistedWorkspaceId: String?,
    ): CaptureMeetingIdentityBinding {
        // A capture with no stored workspace is treated as belonging to "local-mobile".
        val artifactWorkspaceId = persistedWorkspaceId ?: "local-mobile"
        if (artifactWorkspaceId == identity.workspaceId) {
            return forNewCapture(identity, meetingId)
        }
        // Exactly one alias must match; zero or several matches throw.
        val alias = identity.legacyWorkspaceAliases
            .singleOrNull { it.sourceWorkspaceId == artifactWorkspaceId }
            ?: throw IllegalArgumentException("capture workspace is not mapped to this local identity")
        // An alias that allows artifact rewriting is refused here.
        require(!alias.artifactRewriteAllowed) {
            "legacy artifact rewrite cannot be authorized here"
        }
        // The canonical workspace becomes the alias target, while the artifact and legacy workspaces
        // stay the original source id.
        return CaptureMeetingIdentityBinding(
            meetingId = meetingId,
            userId = identity.userId,
            canonicalWorkspaceId = alias.targetWorkspaceId,
            deviceId = identity.deviceId,
            artifactWorkspaceId = alias.sourceWorkspaceId,
            legacyWorkspaceId = alias.sourceWorkspaceId,
        )
    }
}
