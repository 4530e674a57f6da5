/*
 * Pairs an operation's id and operationSha256 with the outcome recorded for it.
 */
package ai.ogin.voice.product

data class AndroidSyncProductOperationReceipt(
    val operationId: String,
    val operationSha256: String,
    val outcome: AndroidSyncProductOperationOutcome
)
