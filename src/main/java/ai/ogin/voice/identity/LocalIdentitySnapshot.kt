/*
 * Holds a local identity record and refuses construction when any rule breaks, so every instance
 * is valid. The init block checks schema, status, the three ids, their distinctness, creation time
 * and the legacy alias list. The default alias list maps local-mobile onto the snapshot's own
 * workspace and so passes every alias check.
 */
package ai.ogin.voice.identity

import ai.ogin.voice.sync.requireCanonicalUuid7

data class LocalIdentitySnapshot(
    val userId: String,
    val workspaceId: String,
    val deviceId: String,
    val createdAtEpochMs: Long,
    val status: LocalIdentityStatus = LocalIdentityStatus.LOCAL_ONLY,
    val legacyWorkspaceAliases: List<LegacyWorkspaceAlias> =
        listOf(
            LegacyWorkspaceAlias(
                sourceWorkspaceId = "local-mobile",
                targetWorkspaceId = workspaceId,
            ),
        ),
    val schemaVersion: Int = 1,
) {
    init {
        require(schemaVersion == 1) { "unsupported identity schema" }
        require(status == LocalIdentityStatus.LOCAL_ONLY) { "unsupported identity status" }
        requireCanonicalUuid7("user id", userId)
        requireCanonicalUuid7("workspace id", workspaceId)
        requireCanonicalUuid7("device id", deviceId)
        // A set collapses equal ids, so size 3 means all differ; userId equal to deviceId gives
        // size 2 and fails.
        require(setOf(userId, workspaceId, deviceId).size == 3) {
            "local user, workspace, and device ids must be distinct"
        }
        // Negative times fail as well as ones past the 48-bit limit.
        require(createdAtEpochMs in 0..MAX_UUID7_EPOCH_MS) {
            "identity creation time is outside UUIDv7 range"
        }
        require(
            legacyWorkspaceAliases.size in 1..MAX_LEGACY_ALIASES,
        ) { "legacy workspace aliases are missing or oversized" }
        // Uniqueness is by source id only; two aliases sharing a source fail.
        require(
            legacyWorkspaceAliases.map { it.sourceWorkspaceId }.distinct().size ==
                legacyWorkspaceAliases.size,
        ) { "legacy workspace aliases must be unique" }
        require(
            legacyWorkspaceAliases.all {
                it.targetWorkspaceId == workspaceId
            },
        ) { "legacy workspace alias targets another workspace" }
        // With the target check above, an alias from local-mobile to this workspace must exist.
        require(
            legacyWorkspaceAliases.any {
                it.sourceWorkspaceId == "local-mobile"
            },
        ) { "local-mobile migration alias is required" }
    }

    companion object {
        // 48-bit uuid_timestamp.
        internal const val MAX_UUID7_EPOCH_MS = 0xFFFF_FFFF_FFFFL
        internal const val MAX_LEGACY_ALIASES = 8
    }
}
