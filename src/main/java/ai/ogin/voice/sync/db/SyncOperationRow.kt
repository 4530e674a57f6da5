/*
 * Maps a sync operation to a flat database row and back. from copies the operation's fields,
 * storing the entity kind as its wire value and the payload as canonical JSON. The init block then
 * restores the row at once, so any exception the restore throws surfaces when the row is built.
 * toOperation rebuilds the operation from the same fields whenever it is called.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.sync.SyncOperation

data class SyncOperationRow(
    val operationId: String,
    val originWorkspaceId: String,
    val originDeviceId: String,
    val deviceSequence: Long,
    val entityKind: String,
    val entityId: String,
    val baseVersion: Long,
    val resultVersion: Long,
    val occurredAtUtc: String,
    val tombstone: Boolean,
    val payloadJson: String?,
    val payloadSha256: String,
    val operationSha256: String,
    val kind: String,
    val schemaVersion: Int,
) {
    init {
        // Validates the row by restoring it as an operation.
        toOperation()
    }

    /**
     * Each call restores again rather than caching, so it repeats the work the constructor already
     * did.
     */
    fun toOperation(): SyncOperation = SyncOperation.restore(
        operationId = operationId,
        originWorkspaceId = originWorkspaceId,
        originDeviceId = originDeviceId,
        deviceSequence = deviceSequence,
        entityKind = entityKind,
        entityId = entityId,
        baseVersion = baseVersion,
        resultVersion = resultVersion,
        occurredAtUtc = occurredAtUtc,
        tombstone = tombstone,
        payloadCanonicalJson = payloadJson,
        payloadSha256 = payloadSha256,
        operationSha256 = operationSha256,
        schemaVersion = schemaVersion,
        kind = kind,
    )

    companion object {
        // Because the constructor restores its own result, this conversion checks the round trip:
        // restore must accept the wire value, canonical JSON and hashes taken from the operation.
        fun from(operation: SyncOperation): SyncOperationRow = SyncOperationRow(
            operationId = operation.operationId,
            originWorkspaceId = operation.originWorkspaceId,
            originDeviceId = operation.originDeviceId,
            deviceSequence = operation.deviceSequence,
            entityKind = operation.entityKind.wireValue,
            entityId = operation.entityId,
            baseVersion = operation.baseVersion,
            resultVersion = operation.resultVersion,
            occurredAtUtc = operation.occurredAtUtc,
            tombstone = operation.tombstone,
            payloadJson = operation.payloadCanonicalJson,
            payloadSha256 = operation.payloadSha256,
            operationSha256 = operation.operationSha256,
            kind = operation.kind,
            schemaVersion = operation.schemaVersion,
        )
    }
}
