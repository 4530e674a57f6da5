/*
 * Lists the reasons that staging an incoming operation can fail.
 */
package ai.ogin.voice.sync.db

enum class SyncInboxStageFailure {
    INVALID_OPERATION,
    INVALID_AUTHENTICATED_WORKSPACE,
    WORKSPACE_MISMATCH,
    OPERATION_CONFLICT,
    INVALID_REVISION,
    UNSUPPORTED_ENTITY_KIND,
    LEGACY_MISSING_REVISION_CONTENT,
    STORAGE_FAILED,
}
