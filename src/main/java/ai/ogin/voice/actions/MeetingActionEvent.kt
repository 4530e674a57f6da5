/*
 * Immutable record of one version step of an action; construction throws unless the fields obey
 * the versioning rules and eventSha256 equals eventDigest computed over all other fields.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.mobilecore.requireSha256
import ai.ogin.voice.sync.requireCanonicalUuid7

data class MeetingActionEvent(
    val eventId: String,
    val actionId: String,
    val fromVersion: Int,
    val toVersion: Int,
    val eventType: String,
    val actorId: String,
    val changeReason: String,
    val occurredAtEpochMs: Long,
    val beforeSha256: String?,
    val afterSha256: String,
    val eventSha256: String,
) {
    init {
        requireCanonicalUuid7("action event id", eventId)
        requireCanonicalUuid7("event action id", actionId)
        // Each event advances exactly one version, for example 0 to 1 or 3 to 4; a jump from 2 to
        // 4 throws.
        require(fromVersion >= 0 && toVersion == fromVersion + 1)
        require(eventType in setOf("CREATED", "UPDATED"))
        // CREATED must hold exactly when beforeSha256 is null and fromVersion is 0, so a CREATED
        // event with a before hash throws, as does an UPDATED event from 0 without one.
        require((eventType == "CREATED") == (beforeSha256 == null && fromVersion == 0))
        requireCanonicalUuid7("action event actor", actorId)
        requireSafeText(changeReason, 1, 500, "action change reason")
        require(occurredAtEpochMs > 0)
        beforeSha256?.let { requireSha256("action before sha256", it) }
        requireSha256("action after sha256", afterSha256)
        requireSha256("action event sha256", eventSha256)
        require(eventSha256 == eventDigest(
            eventId = eventId,
            actionId = actionId,
            fromVersion = fromVersion,
            toVersion = toVersion,
            eventType = eventType,
            actorId = actorId,
            changeReason = changeReason,
            occurredAtEpochMs = occurredAtEpochMs,
            beforeSha256 = beforeSha256,
            afterSha256 = afterSha256,
        )) { "action event hash is invalid" }
    }
}
