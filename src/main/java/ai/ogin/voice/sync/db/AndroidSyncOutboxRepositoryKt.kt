/*
 * Maps a SyncOperation onto its Room row field for field, except that payloadCanonicalJson becomes
 * payloadJson and entityKind is stored as its wireValue.
 */
@file:JvmName("AndroidSyncOutboxRepositoryKt")

package ai.ogin.voice.sync.db

import ai.ogin.voice.sync.SyncOperation

internal fun SyncOperation.toRow() = SyncOperationRow(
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
