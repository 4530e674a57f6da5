/*
 * Turns a meeting action ledger into one JSON string sealed with a SHA-256 of its content, and
 * reads such strings back under strict checks. Encoding builds a payload whose actions and events
 * are in a fixed sorted order, hashes the payload text, and then adds that hash as state_sha256.
 * Decoding accepts only text that is exactly what encode would emit: the same key sets, schema
 * version 1, a matching hash and an identical reserialization. Each record writer and its reader
 * must keep their keys in step with the matching field set, because every reader demands an exact
 * key match.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.history.db.nullableString
import ai.ogin.voice.history.db.sha256
import ai.ogin.voice.liveinsights.mapObjects
import org.json.JSONArray
import org.json.JSONObject

object ActionLedgerJson {
    /**
     * Exact key set of the top-level object; decode rejects an object that has any key missing or
     * added. The three sets below do the same for actions, evidence items and events.
     */
    private val rootFields = setOf("schema_version", "actions", "events", "state_sha256")
    private val actionFields = setOf(
        "action_id",
        "meeting_id",
        "revision_sha256",
        "title",
        "description",
        "owner",
        "due_date",
        "status",
        "priority",
        "source",
        "source_key",
        "suggested_owner_text",
        "suggested_due_text",
        "evidence",
        "record_version",
        "created_by",
        "confirmed_by",
        "created_at_epoch_ms",
        "updated_at_epoch_ms",
    )
    private val evidenceFields = setOf(
        "segment_id",
        "sequence",
        "start_ms",
        "end_ms",
        "text_snapshot",
        "evidence_sha256",
    )
    private val eventFields = setOf(
        "event_id",
        "action_id",
        "from_version",
        "to_version",
        "event_type",
        "actor_id",
        "change_reason",
        "occurred_at_epoch_ms",
        "before_sha256",
        "after_sha256",
        "event_sha256",
    )

    fun encode(ledger: MeetingActionLedger): String {
        val payload = payloadJson(ledger)
        // The hash covers the payload without state_sha256, so the seal never includes itself.
        // Root is a reparsed copy, so adding the hash to it leaves payload's text unchanged.
        val root = JSONObject(payload.toString())
        root.put("state_sha256", sha256(payload.toString().toByteArray(Charsets.UTF_8)))
        return root.toString()
    }

    fun decode(encoded: String): MeetingActionLedger {
        val root = JSONObject(encoded)
        // Any input whose text differs from org.json's own rendering of it, for example because of
        // extra whitespace, is rejected here before any field is read.
        require(root.toString() == encoded) { "action state is not canonical JSON" }
        require(root.keys().asSequence().toSet() == rootFields)
        require(root.getInt("schema_version") == 1)
        val ledger = MeetingActionLedger(
            actions = root.getJSONArray("actions").mapObjects(::actionFromJson),
            events = root.getJSONArray("events").mapObjects(::eventFromJson),
        )
        // The hash is recomputed from the decoded and re-sorted records rather than copied from
        // the input text, so it checks the content itself.
        val payload = payloadJson(ledger).toString()
        val expectedHash = sha256(payload.toByteArray(Charsets.UTF_8))
        require(root.getString("state_sha256") == expectedHash) { "action state hash is invalid" }
        // This round trip catches input that passes the hash check but is not in encode's form,
        // such as arrays given out of sorted order, because encode would then produce different
        // text.
        require(encode(ledger) == encoded)
        return ledger
    }

    /**
     * Actions are sorted by actionId, and events by actionId and then toVersion. Both sorts are
     * stable, so ties keep their list order, while evidence keeps its list order unsorted. For
     * example, events b/2, a/1 and b/1 come out as a/1, b/1, b/2.
     */
    private fun payloadJson(ledger: MeetingActionLedger): JSONObject {
        val root = JSONObject()
        root.put("schema_version", 1)
        root.put("actions", JSONArray().apply {
            ledger.actions.sortedBy { it.actionId }.forEach { put(actionJson(it)) }
        })
        root.put("events", JSONArray().apply {
            ledger.events.sortedWith(compareBy<MeetingActionEvent> { it.actionId }.thenBy { it.toVersion })
                .forEach { put(eventJson(it)) }
        })
        return root
    }

    private fun actionJson(action: MeetingAction) = JSONObject().apply {
        put("action_id", action.actionId)
        put("meeting_id", action.meetingId)
        put("revision_sha256", action.revisionSha256)
        put("title", action.title)
        put("description", action.description)
        // Absent values are written as JSONObject.NULL rather than null, because org.json drops a
        // key that is put with null, and the reader's exact key-set check would then fail.
        put("owner", action.owner ?: JSONObject.NULL)
        put("due_date", action.dueDate ?: JSONObject.NULL)
        put("status", action.status.wireName)
        put("priority", action.priority.wireName)
        put("source", action.source.wireName)
        put("source_key", action.sourceKey ?: JSONObject.NULL)
        put("suggested_owner_text", action.suggestedOwnerText ?: JSONObject.NULL)
        put("suggested_due_text", action.suggestedDueText ?: JSONObject.NULL)
        put("evidence", JSONArray().apply { action.evidence.forEach { put(evidenceJson(it)) } })
        put("record_version", action.recordVersion)
        put("created_by", action.createdBy)
        put("confirmed_by", action.confirmedBy ?: JSONObject.NULL)
        put("created_at_epoch_ms", action.createdAtEpochMs)
        put("updated_at_epoch_ms", action.updatedAtEpochMs)
    }

    private fun actionFromJson(root: JSONObject): MeetingAction {
        // The key-set check runs first, so a missing or unknown key throws
        // IllegalArgumentException before any typed getter is called.
        require(root.keys().asSequence().toSet() == actionFields)
        return MeetingAction(
            actionId = root.getString("action_id"),
            meetingId = root.getString("meeting_id"),
            revisionSha256 = root.getString("revision_sha256"),
            title = root.getString("title"),
            description = root.getString("description"),
            owner = root.nullableString("owner"),
            dueDate = root.nullableString("due_date"),
            status = MeetingActionStatus.fromWireName(root.getString("status")),
            priority = MeetingActionPriority.fromWireName(root.getString("priority")),
            source = MeetingActionSource.fromWireName(root.getString("source")),
            sourceKey = root.nullableString("source_key"),
            suggestedOwnerText = root.nullableString("suggested_owner_text"),
            suggestedDueText = root.nullableString("suggested_due_text"),
            evidence = root.getJSONArray("evidence").mapObjects(::evidenceFromJson),
            recordVersion = root.getInt("record_version"),
            createdBy = root.getString("created_by"),
            confirmedBy = root.nullableString("confirmed_by"),
            createdAtEpochMs = root.getLong("created_at_epoch_ms"),
            updatedAtEpochMs = root.getLong("updated_at_epoch_ms"),
        )
    }

    private fun evidenceJson(evidence: MeetingActionEvidence) = JSONObject().apply {
        put("segment_id", evidence.segmentId)
        put("sequence", evidence.sequence)
        put("start_ms", evidence.startMs)
        put("end_ms", evidence.endMs)
        put("text_snapshot", evidence.textSnapshot)
        put("evidence_sha256", evidence.evidenceSha256)
    }

    private fun evidenceFromJson(root: JSONObject): MeetingActionEvidence {
        // An evidence item gets the same exact key check as an action.
        require(root.keys().asSequence().toSet() == evidenceFields)
        return MeetingActionEvidence(
            segmentId = root.getString("segment_id"),
            sequence = root.getInt("sequence"),
            startMs = root.getLong("start_ms"),
            endMs = root.getLong("end_ms"),
            textSnapshot = root.getString("text_snapshot"),
            evidenceSha256 = root.getString("evidence_sha256"),
        )
    }

    private fun eventJson(event: MeetingActionEvent) = JSONObject().apply {
        put("event_id", event.eventId)
        put("action_id", event.actionId)
        put("from_version", event.fromVersion)
        put("to_version", event.toVersion)
        put("event_type", event.eventType)
        put("actor_id", event.actorId)
        put("change_reason", event.changeReason)
        put("occurred_at_epoch_ms", event.occurredAtEpochMs)
        // Only the before hash of an event may be absent, and it is kept as an explicit JSON null
        // so the key stays present.
        put("before_sha256", event.beforeSha256 ?: JSONObject.NULL)
        put("after_sha256", event.afterSha256)
        put("event_sha256", event.eventSha256)
    }

    private fun eventFromJson(root: JSONObject): MeetingActionEvent {
        require(root.keys().asSequence().toSet() == eventFields)
        return MeetingActionEvent(
            eventId = root.getString("event_id"),
            actionId = root.getString("action_id"),
            fromVersion = root.getInt("from_version"),
            toVersion = root.getInt("to_version"),
            eventType = root.getString("event_type"),
            actorId = root.getString("actor_id"),
            changeReason = root.getString("change_reason"),
            occurredAtEpochMs = root.getLong("occurred_at_epoch_ms"),
            beforeSha256 = root.nullableString("before_sha256"),
            afterSha256 = root.getString("after_sha256"),
            eventSha256 = root.getString("event_sha256"),
        )
    }
}
