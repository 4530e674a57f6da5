/*
 * Lists the reasons a metadata sync apply can fail, as plain enum values.
 */
package ai.ogin.voice.sync.db

enum class SyncMetadataApplyFailure {
    INVALID_WORKSPACE,
    INVALID_TIMESTAMP,
    NOT_STAGED,
    UNSUPPORTED_ENTITY_KIND,
    LEGACY_MISSING_REVISION_CONTENT,
    STORAGE_FAILED,
}
