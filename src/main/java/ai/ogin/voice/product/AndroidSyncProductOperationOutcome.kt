/*
 * Lists the results a receipt can record for one imported operation.
 */
package ai.ogin.voice.product

enum class AndroidSyncProductOperationOutcome {
    APPLIED,
    EXACT_REPLAY,
    CONFLICT,
    REVIEW_REQUIRED,
    APPLY_FAILED
}
