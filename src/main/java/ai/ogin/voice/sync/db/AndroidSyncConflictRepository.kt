/*
 * Copies a SyncOperation into a database row field by field. Only the entity kind changes form:
 * the row stores its wireValue string. Every other value goes across as it is, so the row mirrors
 * the operation.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.sync.SyncOperation

internal fun SyncOperation.toSyncOperationRow(): SyncOperationRow =
    SyncOperationRow(
        operationId = operationId,
        originWorkspaceId = originWorkspaceId,
        originDeviceId = originDeviceId,
        deviceSequence = deviceSequence,
        entityKind = entityKind.wireValue,
        entityId = entityId,
        baseVersion = baseVersion,
        resultVersion = resultVersion,
        occurredAtUtc = occurredAtUtc,
        tombstone = tombstone,
        payloadJson = payloadCanonicalJson,
        payloadSha256 = payloadSha256,
        operationSha256 = operationSha256,
        kind = kind,
        schemaVersion = schemaVersion,
    )
