/*
 * Checks SyncResolutionCore.resolve without any database. The fixtures describe an operation that
 * moves the meeting's metadata from version 4 to version 5, referencing a revision that turns the
 * base hash into the content hash. The resolve helper uses these by default, with a local head at
 * version 4 holding the base hash, so an unmodified call is a linear successor. Each case changes
 * one input, or one set of inputs, and expects a single decision and reason.
 */
package ai.ogin.voice.sync

import ai.ogin.voice.sync.SyncResolutionReason.*
import org.junit.Assert.assertEquals
import org.junit.Test

class SyncResolutionCoreTest {
    private val workspace = "0190f5a0-0000-7000-8000-000000000001"
    private val meeting = "0190f5a0-0000-7000-8000-000000000002"
    private val target = SyncEntityIdentity(workspace, "meeting_metadata", meeting)
    private val base = "b".repeat(64)
    private val content = "c".repeat(64)
    private val operationSha = "d".repeat(64)
    /**
     * Result version 5 (the field set to 6 below) is one step past the default head version 4;
     * operationSha is also the default recomputed hash, so the two agree.
     */
    private val operation = IncomingSyncOperationSnapshot(workspace, "meeting_metadata", meeting, 4, 5, operationSha, content, false)
    private val revision = VerifiedIncomingRevision(workspace, "meeting_metadata", meeting, base, content)

    private fun resolve(
        head: LocalSyncLineageHead? = LocalSyncLineageHead(4, base),
        target: SyncEntityIdentity = this.target,
        operation: IncomingSyncOperationSnapshot = this.operation,
        recomputed: String? = operationSha,
        revision: VerifiedIncomingRevision? = this.revision,
    ) = SyncResolutionCore.resolve(target, head, operation, recomputed, revision)

    @Test
    fun localHeadDecidesReplayApplyOrConflict() {
        // A head already at version 5 with the content hash means the operation's result is
        // already applied.
        assertEquals(SyncResolution(SyncResolutionDecision.EXACT_REPLAY, EXACT_STATE_REPLAY), resolve(LocalSyncLineageHead(5, content)))
        assertEquals(SyncResolution(SyncResolutionDecision.APPLY, LINEAR_SUCCESSOR), resolve())
        // Each head differs from the linear-successor case in one respect: the version, the hash,
        // or both.
        mapOf(
            SAME_RESULT_VERSION_DIFFERENT_SHA to LocalSyncLineageHead(5, base),
            BASE_REVISION_MISMATCH to LocalSyncLineageHead(4, content),
            LOCAL_BEHIND to LocalSyncLineageHead(3, base),
            LOCAL_AHEAD to LocalSyncLineageHead(6, base),
            MISSING_LOCAL_HEAD to null,
            INVALID_LOCAL_REVISION_SHA256 to LocalSyncLineageHead(4, "B".repeat(64)),
        ).forEach { (reason, head) ->
            assertEquals(SyncResolution(SyncResolutionDecision.CONFLICT, reason), resolve(head))
        }
    }

    @Test
    fun operationsThatDoNotBindToTheTargetConflictWithTheFirstFailingReason() {
        val other = "0190f5a0-0000-7000-8000-000000000003"
        // A map literal keeps its entry order, and every case breaks one check while keeping the
        // others valid, so the expected reason is the first check that fails.
        mapOf(
            INVALID_TARGET_IDENTITY to resolve(target = target.copy(entityKind = "Meeting")),
            INVALID_OPERATION_IDENTITY to resolve(operation = operation.copy(entityId = null)),
            OPERATION_WORKSPACE_MISMATCH to resolve(operation = operation.copy(originWorkspaceId = other)),
            INVALID_VERSION_STEP to resolve(operation = operation.copy(resultSyncLineageVersion = 6)),
            INVALID_OPERATION_SHA256 to resolve(recomputed = null),
            OPERATION_SHA256_MISMATCH to resolve(recomputed = "e".repeat(64)),
            UNSUPPORTED_TOMBSTONE to resolve(
                target = target.copy(entityKind = "meeting_tombstone"),
                operation = operation.copy(entityKind = "meeting_tombstone", referencedRevisionSha256 = null, tombstone = true),
                revision = null,
            ),
            INVALID_TOMBSTONE_INVARIANT to resolve(operation = operation.copy(tombstone = true)),
            UNSUPPORTED_ENTITY_KIND to resolve(
                target = target.copy(entityKind = "audio_blob"),
                operation = operation.copy(entityKind = "audio_blob"),
            ),
            MISSING_INCOMING_REVISION to resolve(revision = null),
            REVISION_ENTITY_ID_MISMATCH to resolve(revision = revision.copy(entityId = other)),
            OPERATION_REFERENCE_CONTENT_MISMATCH to resolve(revision = revision.copy(contentSha256 = "f".repeat(64))),
        ).forEach { (reason, resolution) ->
            assertEquals(reason.name, SyncResolution(SyncResolutionDecision.CONFLICT, reason), resolution)
        }
    }
}
