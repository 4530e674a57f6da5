/*
 * Converts a local identity snapshot to and from one exact JSON string. Encoding writes the fields
 * in a fixed order with a single alias whose source is local-mobile. Decoding accepts only text
 * that matches that layout and rebuilds the snapshot. It then checks that the alias points at the
 * workspace and re-encodes the snapshot to confirm a byte-for-byte match.
 */
package ai.ogin.voice.identity

/**
 * Minimal canonical JSON for identity v1.
 *
 * The storage format holds exactly one legacy workspace alias as a single nested object.
 * Reads accept only the canonical field order/inventory above.
 */
object LocalIdentityCodec {
    private const val UUID7_PATTERN_SOURCE =
        "[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"
    /**
     * Groups 1 to 5 capture the user, workspace, device, creation time and alias target. The time
     * allows at most 15 digits and no leading zero, so it always fits a Long.
     */
    private val canonicalPattern = Regex(
        "\\{" +
            "\"schema_version\":1," +
            "\"status\":\"local_only\"," +
            "\"user_id\":\"($UUID7_PATTERN_SOURCE)\"," +
            "\"workspace_id\":\"($UUID7_PATTERN_SOURCE)\"," +
            "\"device_id\":\"($UUID7_PATTERN_SOURCE)\"," +
            "\"created_at_epoch_ms\":(0|[1-9][0-9]{0,14})," +
            "\"legacy_workspace_aliases\":\\[" +
            "\\{" +
            "\"source_workspace_id\":\"local-mobile\"," +
            "\"target_workspace_id\":\"($UUID7_PATTERN_SOURCE)\"," +
            "\"artifact_rewrite_allowed\":false" +
            "\\}" +
            "\\]" +
            "\\}",
    )

    fun encode(identity: LocalIdentitySnapshot): String {
        require(identity.legacyWorkspaceAliases.size == 1) {
            "identity v1 persists exactly one legacy workspace alias"
        }
        val alias = identity.legacyWorkspaceAliases.single()
        // Only the local-mobile source can be written, because the output hardcodes that id and
        // decode accepts no other.
        require(alias.sourceWorkspaceId == "local-mobile")
        return buildString(512) {
            append("{\"schema_version\":1")
            append(",\"status\":\"local_only\"")
            append(",\"user_id\":\"").append(identity.userId).append('"')
            append(",\"workspace_id\":\"").append(identity.workspaceId).append('"')
            append(",\"device_id\":\"").append(identity.deviceId).append('"')
            append(",\"created_at_epoch_ms\":").append(identity.createdAtEpochMs)
            append(",\"legacy_workspace_aliases\":[{")
            append("\"source_workspace_id\":\"local-mobile\"")
            append(",\"target_workspace_id\":\"").append(alias.targetWorkspaceId).append('"')
            append(",\"artifact_rewrite_allowed\":false}]}")
        }
    }

    fun decode(encoded: String): LocalIdentitySnapshot {
        val match = requireNotNull(canonicalPattern.matchEntire(encoded)) {
            "identity JSON is non-canonical or has an invalid field inventory"
        }
        val userId = match.groupValues[1]
        val workspaceId = match.groupValues[2]
        val deviceId = match.groupValues[3]
        val createdAtEpochMs = requireNotNull(match.groupValues[4].toLongOrNull()) {
            "identity creation time is invalid"
        }
        val aliasTarget = match.groupValues[5]
        // Building the alias runs its init checks, so a target that fails the UUID7 check throws
        // here, before the consistency checks below.
        val decoded = LocalIdentitySnapshot(
            userId = userId,
            workspaceId = workspaceId,
            deviceId = deviceId,
            createdAtEpochMs = createdAtEpochMs,
            legacyWorkspaceAliases = listOf(
                LegacyWorkspaceAlias(
                    sourceWorkspaceId = "local-mobile",
                    targetWorkspaceId = aliasTarget,
                ),
            ),
        )
        // A record whose alias target differs from workspace_id still matches the pattern but is
        // rejected here.
        require(aliasTarget == workspaceId) {
            "legacy workspace alias target is inconsistent"
        }
        // Re-encoding and comparing with the input means decode only returns snapshots that encode
        // back to exactly the same text.
        require(encode(decoded) == encoded) {
            "identity JSON is not canonical"
        }
        return decoded
    }
}
