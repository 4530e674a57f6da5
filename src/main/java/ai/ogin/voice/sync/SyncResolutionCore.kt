/*
 * Checks a received operation against its target entity, the verified revision it references and
 * the local lineage head, then maps the result to exact replay, apply or conflict. The checks run
 * in a fixed order, and the first failure returns a conflict carrying its reason, so reordering
 * them changes which reason callers see. The local head decides between the outcomes only after
 * the operation, its hash and its revision have all been bound to the target.
 */
package ai.ogin.voice.sync

import ai.ogin.voice.sync.SyncResolutionReason.*

/**
 * Decides whether a verified incoming operation is exact, linear, or a fail-closed conflict.
 *
 * Unknown, malformed, ambiguous, invalid, missing, or tombstone-affecting inputs never degrade into LWW.
 */
object SyncResolutionCore {
    fun resolve(
        target: SyncEntityIdentity,
        localHead: LocalSyncLineageHead?,
        operation: IncomingSyncOperationSnapshot,
        recomputedOperationSha256: String?,
        incomingRevision: VerifiedIncomingRevision?,
    ): SyncResolution {
        if (!target.isValid()) return conflict(INVALID_TARGET_IDENTITY)
        if (!operation.hasValidIdentity()) return conflict(INVALID_OPERATION_IDENTITY)
        if (operation.originWorkspaceId != target.workspaceId) {
            return conflict(OPERATION_WORKSPACE_MISMATCH)
        }
        if (operation.entityKind != target.entityKind) return conflict(OPERATION_ENTITY_KIND_MISMATCH)
        if (operation.entityId != target.entityId) return conflict(
            OPERATION_ENTITY_ID_MISMATCH,
        )
        val baseVersion = operation.baseSyncLineageVersion ?: return conflict(MISSING_OPERATION_BASE_VERSION)
        val resultVersion = operation.resultSyncLineageVersion
            ?: return conflict(MISSING_OPERATION_RESULT_VERSION)
        if (baseVersion < 0L || resultVersion < 0L) return conflict(INVALID_VERSION_RANGE)
        // Lineage versions must step by exactly one. The Long.MAX_VALUE guard keeps baseVersion +
        // 1 from wrapping to Long.MIN_VALUE.
        if (baseVersion == Long.MAX_VALUE || resultVersion != baseVersion + 1L) {
            return conflict(INVALID_VERSION_STEP)
        }
        if (!operation.operationSha256.isCanonicalSha256()) return conflict(INVALID_OPERATION_SHA256)
        // The recomputed hash must itself be canonical, so two equal but malformed values never
        // count as a match.
        if (!recomputedOperationSha256.isCanonicalSha256()) return conflict(INVALID_OPERATION_SHA256)
        if (recomputedOperationSha256 != operation.operationSha256) {
            return conflict(OPERATION_SHA256_MISMATCH)
        }
        val tombstone = operation.tombstone ?: return conflict(INVALID_TOMBSTONE_INVARIANT)
        // The tombstone flag must agree with the meeting_tombstone kind, and a tombstone may carry
        // neither a reference nor a revision. Even a consistent tombstone then ends as
        // UNSUPPORTED_TOMBSTONE, so every tombstone operation resolves to a conflict.
        if (tombstone != (operation.entityKind == "meeting_tombstone")) {
            return conflict(INVALID_TOMBSTONE_INVARIANT)
        }
        if (tombstone && (operation.referencedRevisionSha256 != null || incomingRevision != null)) {
            return conflict(INVALID_TOMBSTONE_INVARIANT)
        }
        if (tombstone) return conflict(UNSUPPORTED_TOMBSTONE)
        if (operation.entityKind !in SUPPORTED_SYNC_RESOLUTION_ENTITY_KINDS) {
            return conflict(UNSUPPORTED_ENTITY_KIND)
        }

        val referencedRevisionSha256 = operation.referencedRevisionSha256
            ?: return conflict(MISSING_OPERATION_REFERENCE_SHA256)
        if (!referencedRevisionSha256.isCanonicalSha256()) {
            return conflict(INVALID_OPERATION_REFERENCE_SHA256)
        }
        val revision = incomingRevision ?: return conflict(MISSING_INCOMING_REVISION)
        if (!revision.hasValidIdentity()) return conflict(INVALID_REVISION_IDENTITY)
        val baseRevisionSha256 = revision.baseRevisionSha256 ?: return conflict(MISSING_BASE_REVISION)
        if (!baseRevisionSha256.isCanonicalSha256()) return conflict(INVALID_BASE_REVISION_SHA256)
        val incomingRevisionSha256 = revision.contentSha256
        if (!incomingRevisionSha256.isCanonicalSha256()) {
            return conflict(INVALID_REVISION_CONTENT_SHA256)
        }
        if (revision.workspaceId != target.workspaceId) return conflict(REVISION_WORKSPACE_MISMATCH)
        if (revision.entityKind != target.entityKind) return conflict(REVISION_ENTITY_KIND_MISMATCH)
        if (revision.entityId != target.entityId) return conflict(REVISION_ENTITY_ID_MISMATCH)
        // The revision content must be exactly the one the operation references; otherwise a valid
        // revision for the same entity could be paired with a different operation.
        if (incomingRevisionSha256 != referencedRevisionSha256) {
            return conflict(OPERATION_REFERENCE_CONTENT_MISMATCH)
        }

        val head = localHead ?: return conflict(MISSING_LOCAL_HEAD)
        val localVersion = head.syncLineageVersion ?: return conflict(INVALID_LOCAL_VERSION)
        if (localVersion < 0L) return conflict(INVALID_LOCAL_VERSION)
        val localRevisionSha256 = head.revisionSha256
        if (!localRevisionSha256.isCanonicalSha256()) {
            return conflict(INVALID_LOCAL_REVISION_SHA256)
        }

        // With base 4 and result 5, a local head at 5 with the incoming hash is an exact replay.
        // At 5 with another hash it is a conflict, at 4 with the base hash a linear apply, and at
        // 4 with another hash BASE_REVISION_MISMATCH. A head at 3 gives LOCAL_BEHIND, and one at 6
        // gives LOCAL_AHEAD.
        return when {
            localVersion == resultVersion && localRevisionSha256 == incomingRevisionSha256 -> {
                SyncResolution(SyncResolutionDecision.EXACT_REPLAY, EXACT_STATE_REPLAY)
            }

            localVersion == resultVersion -> conflict(SAME_RESULT_VERSION_DIFFERENT_SHA)
            localVersion == baseVersion && localRevisionSha256 == baseRevisionSha256 -> {
                SyncResolution(SyncResolutionDecision.APPLY, LINEAR_SUCCESSOR)
            }

            localVersion == baseVersion -> conflict(BASE_REVISION_MISMATCH)
            localVersion < baseVersion -> conflict(LOCAL_BEHIND)
            else -> conflict(LOCAL_AHEAD)
        }
    }

    private fun conflict(reason: SyncResolutionReason): SyncResolution =
        SyncResolution(SyncResolutionDecision.CONFLICT, reason)
}

/*
 * Checks sync identifiers against whole-string regexes: workspace and entity ids must be lowercase
 * canonical UUIDv7 text, entity kinds short lowercase tokens, and hashes 64 lowercase hex digits.
 * The three identity checks apply the same trio of tests to a target, an incoming operation
 * snapshot and a verified revision. A null value fails every test, so missing fields count as
 * invalid.
 */
private const val TOMBSTONE_ENTITY_KIND = "meeting_tombstone"

val SUPPORTED_SYNC_RESOLUTION_ENTITY_KINDS = setOf(
    "meeting_metadata",
    "transcript_revision",
    "meeting_result_revision",
    "final_review_receipt",
)

/**
 * A letter followed by at most 63 more characters gives kinds of 1 to 64 characters, so
 * "meeting_metadata" passes and "Meeting" or "9x" fail.
 */
private val canonicalEntityKindPattern = Regex("[a-z][a-z0-9_]{0,63}")

internal fun SyncEntityIdentity.isValid(): Boolean =
    workspaceId.isCanonicalUuid7() &&
        entityKind.isCanonicalEntityKind() &&
        entityId.isCanonicalUuid7()

internal fun IncomingSyncOperationSnapshot.hasValidIdentity(): Boolean =
    originWorkspaceId.isCanonicalUuid7() &&
        entityKind.isCanonicalEntityKind() &&
        entityId.isCanonicalUuid7()

internal fun VerifiedIncomingRevision.hasValidIdentity(): Boolean =
    workspaceId.isCanonicalUuid7() &&
        entityKind.isCanonicalEntityKind() &&
        entityId.isCanonicalUuid7()

private fun String?.isCanonicalUuid7(): Boolean =
    this != null && canonicalUuid7Pattern.matches(this)

private fun String?.isCanonicalEntityKind(): Boolean =
    this != null && canonicalEntityKindPattern.matches(this)

internal fun String?.isCanonicalSha256(): Boolean =
    this != null && canonicalSha256Pattern.matches(this)
