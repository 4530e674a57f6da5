/*
 * Reasons importCanonicalHistory rejects a batch before any operation receipts are produced.
 */
package ai.ogin.voice.product

enum class AndroidSyncProductImportFailure {
    INVALID_BUNDLE,
    WORKSPACE_MISMATCH,
    CURSOR_UNAVAILABLE,
    CURSOR_INITIALIZATION_FAILED,
    DURABLE_STAGE_FAILED,
}
