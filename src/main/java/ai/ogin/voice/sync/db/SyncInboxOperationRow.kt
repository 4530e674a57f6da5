/*
 * Stores one inbox sync operation as flat columns and converts it to and from SyncOperation.
 * from() copies an operation's fields, storing entityKind as its wireValue and the payload as its
 * canonical JSON. toOperation() passes every column back through SyncOperation.restore. Because
 * init also calls toOperation(), every row that is constructed, including rows built by from(),
 * has already passed restore.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.sync.SyncOperation

data class SyncInboxOperationRow(
    val originWorkspaceId: String,
    val operationId: String,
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
        // Restoring the operation validates the stored fields.
        toOperation()
    }

    /**
     * Builds a new SyncOperation on every call and caches nothing, so the check in init and each
     * later caller run restore separately.
     */
    fun toOperation(): SyncOperation {
        return SyncOperation.restore(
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
    }

    companion object {
        /**
         * A row built here goes straight back through restore in init, so the wireValue and
         * canonical JSON forms must be accepted by restore.
         */
        fun from(operation: SyncOperation): SyncInboxOperationRow {
            return SyncInboxOperationRow(
                originWorkspaceId = operation.originWorkspaceId,
                operationId = operation.operationId,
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
}
