/*
 * The SHA-256 digests that chain the action ledger and that stored ledgers re-check: each hashes a
 * domain tag and exactly the fields its callers pass, in a fixed order, through CanonicalSha256's
 * length-prefixed encoding. Changing a tag, a field or the order changes every digest, and stored
 * ledgers would then fail to load. The field checks below serve every action record.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.liveinsights.isSafeText
import ai.ogin.voice.mobilecore.CanonicalSha256

/** Covers every field of the action; evidence enters through its own digests, in list order. */
internal fun actionDigest(action: MeetingAction): String = CanonicalSha256.of(
    "ogin.mobile.meeting_action.v1",
    action.actionId, action.meetingId, action.revisionSha256, action.title, action.description,
    action.owner, action.dueDate, action.status.wireName, action.priority.wireName,
    action.source.wireName, action.sourceKey, action.suggestedOwnerText, action.suggestedDueText,
    action.evidence.size, *action.evidence.map { it.evidenceSha256 }.toTypedArray(),
    action.recordVersion, action.createdBy, action.confirmedBy, action.createdAtEpochMs,
    action.updatedAtEpochMs,
)

internal fun eventDigest(
    eventId: String,
    actionId: String,
    fromVersion: Int,
    toVersion: Int,
    eventType: String,
    actorId: String,
    changeReason: String,
    occurredAtEpochMs: Long,
    beforeSha256: String?,
    afterSha256: String,
): String = CanonicalSha256.of(
    "ogin.mobile.meeting_action_event.v1",
    eventId, actionId, fromVersion, toVersion, eventType, actorId, changeReason, occurredAtEpochMs,
    beforeSha256, afterSha256,
)

internal fun evidenceDigest(
    segmentId: String,
    sequence: Int,
    startMs: Long,
    endMs: Long,
    text: String,
): String = CanonicalSha256.of(
    "ogin.mobile.meeting_action_evidence.v1", segmentId, sequence, startMs, endMs, text,
)

/**
 * Length within minimum..maximum chars; non-empty text must also pass isSafeText (not blank, no
 * broken surrogates, no control characters but newline, CR and tab).
 */
internal fun requireSafeText(value: String, minimum: Int, maximum: Int, label: String): String = value.also {
    require(it.length in minimum..maximum && (it.isEmpty() || it.isSafeText(maximum))) { "$label is invalid" }
}
