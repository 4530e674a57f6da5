/*
 * Checks sync identifiers against whole-string regexes: workspace and entity ids must be lowercase
 * canonical UUIDv7 text, entity kinds short lowercase tokens, and hashes 64 lowercase hex digits.
 * The three identity checks apply the same trio of tests to a target, an incoming operation
 * snapshot and a verified revision. A null value fails every test, so missing fields count as
 * invalid.
 */
package ai.ogin.voice.sync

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
