/*
 * Maintains an append-only ledger of meeting follow-up actions, tied to one revision of a
 * meeting's final transcript. refreshAiDrafts and createManual add DRAFT actions, and update moves
 * an action through its statuses. Each of these returns a new MeetingActionLedger and records a
 * hashed event through newEvent. Every action carries evidence copied from transcript segments.
 * isStale compares that evidence against the current result, and both update and list rely on it.
 * Callers must pass the latest ledger back in, because update checks recordVersion to detect
 * concurrent edits.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.finalresults.FinalTranscriptSegment
import ai.ogin.voice.finalresults.MobileFinalResult
import ai.ogin.voice.history.db.sha256
import ai.ogin.voice.sync.requireCanonicalUuid7
import java.time.LocalDate

object MeetingActionPolicy {
    fun refreshAiDrafts(
        ledger: MeetingActionLedger,
        result: MobileFinalResult,
        actorId: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): MeetingActionLedger {
        requireCanonicalUuid7("action actor", actorId)
        val existingKeys = ledger.actions.mapNotNull { it.sourceKey }.toHashSet()
        val actions = ledger.actions.toMutableList()
        val events = ledger.events.toMutableList()
        result.todos.forEach { todo ->
            val evidence = evidenceFor(result, todo.evidenceSegmentIds)
            val sourceKey = sha256(
                buildString {
                    appendLine("mobile-action-source-v1")
                    appendLine(result.meetingId)
                    appendLine(result.finalRevisionSha256)
                    appendLine(todo.todoId)
                    evidence.forEach { appendLine(it.evidenceSha256) }
                }.toByteArray(Charsets.UTF_8),
            )
            if (!existingKeys.add(sourceKey)) return@forEach
            val title = todo.text.take(500)
            val action = MeetingAction(
                actionId = ActionUuid7.new(nowEpochMs),
                meetingId = result.meetingId,
                revisionSha256 = result.finalRevisionSha256,
                title = title,
                description = if (title == todo.text) "" else todo.text,
                owner = null,
                dueDate = null,
                status = MeetingActionStatus.DRAFT,
                priority = MeetingActionPriority.NORMAL,
                source = MeetingActionSource.AI_EXTRACTED,
                sourceKey = sourceKey,
                // owner and due date as extracted by the AI
                suggestedOwnerText = todo.owner?.takeUnless { it.isBlank() || it == "未確認" },
                suggestedDueText = todo.dueDate,
                evidence = evidence,
                recordVersion = 1,
                createdBy = actorId,
                createdAtEpochMs = nowEpochMs,
                updatedAtEpochMs = nowEpochMs,
            )
            actions += action
            events += newEvent(
                before = null,
                after = action,
                actorId = actorId,
                reason = "現在版の会議後結果から下書きを抽出",
                nowEpochMs = nowEpochMs,
            )
        }
        // The input ledger is left untouched; the copied lists become the new ledger.
        return MeetingActionLedger(actions, events)
    }

    fun createManual(
        ledger: MeetingActionLedger,
        result: MobileFinalResult,
        actorId: String,
        title: String,
        description: String,
        owner: String?,
        dueDate: String?,
        priority: MeetingActionPriority,
        evidenceSegmentId: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): MeetingActionLedger {
        // The ledger is capped below 2,000 actions before a manual one is added.
        require(ledger.actions.size < 2_000)
        val action = MeetingAction(
            actionId = ActionUuid7.new(nowEpochMs),
            meetingId = result.meetingId,
            revisionSha256 = result.finalRevisionSha256,
            title = title.trim(),
            description = description.trim(),
            status = MeetingActionStatus.DRAFT,
            priority = priority,
            source = MeetingActionSource.HUMAN,
            owner = owner?.trim()?.takeIf { it.isNotEmpty() },
            dueDate = dueDate?.trim()?.takeIf { it.isNotEmpty() },
            evidence = evidenceFor(result, listOf(evidenceSegmentId)),
            recordVersion = 1,
            createdBy = actorId,
            createdAtEpochMs = nowEpochMs,
            updatedAtEpochMs = nowEpochMs,
        )
        return MeetingActionLedger(
            actions = ledger.actions + action,
            events = ledger.events + newEvent(
                before = null,
                after = action,
                actorId = actorId,
                reason = "根拠発言を選んで手動作成",
                nowEpochMs = nowEpochMs,
            ),
        )
    }

    fun update(
        ledger: MeetingActionLedger,
        result: MobileFinalResult,
        actorId: String,
        actionId: String,
        expectedVersion: Int,
        change: MeetingActionChange,
        changeReason: String,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): MeetingActionLedger {
        requireCanonicalUuid7("action actor", actorId)
        // Checks run in a fixed order (missing id, version mismatch, discarded, draft transition,
        // stale evidence), so the first failing rule decides the error code.
        val current = ledger.actions.singleOrNull { it.actionId == actionId }
            ?: throw MeetingActionConflictException("action_not_found")
        // Optimistic locking: the caller must send the recordVersion it last read, which is
        // incremented below on every successful update.
        if (current.recordVersion != expectedVersion) throw MeetingActionConflictException("action_version_conflict")
        // A discarded action can only be saved again as DISCARDED.
        if (current.status == MeetingActionStatus.DISCARDED && change.status != MeetingActionStatus.DISCARDED) {
            throw MeetingActionConflictException("action_discarded")
        }
        // From DRAFT, the only allowed targets are DRAFT, CONFIRMED or DISCARDED.
        if (
            current.status == MeetingActionStatus.DRAFT &&
            change.status !in setOf(
                MeetingActionStatus.DRAFT,
                MeetingActionStatus.CONFIRMED,
                MeetingActionStatus.DISCARDED,
            )
        ) {
            throw MeetingActionConflictException("action_confirmation_required")
        }
        // A draft cannot be confirmed once its revision or evidence no longer matches the current
        // result.
        if (
            current.status == MeetingActionStatus.DRAFT &&
            change.status == MeetingActionStatus.CONFIRMED &&
            isStale(current, result)
        ) {
            throw MeetingActionConflictException("action_evidence_stale")
        }
        val updated = current.copy(
            title = change.title.trim(),
            description = change.description.trim(),
            owner = change.owner?.trim()?.takeIf { it.isNotEmpty() },
            dueDate = change.dueDate?.trim()?.takeIf { it.isNotEmpty() },
            status = change.status,
            priority = change.priority,
            recordVersion = current.recordVersion + 1,
            confirmedBy = current.confirmedBy ?: actorId.takeIf {
                change.status !in setOf(MeetingActionStatus.DRAFT, MeetingActionStatus.DISCARDED)
            },
            updatedAtEpochMs = nowEpochMs,
        )
        return MeetingActionLedger(
            actions = ledger.actions.map { if (it.actionId == actionId) updated else it },
            events = ledger.events + newEvent(current, updated, actorId, changeReason, nowEpochMs),
        )
    }

    /**
     * Only actions of this result's meeting are shown; each view is tagged with stale, overdue and
     * unassigned flags before the filters run.
     */
    fun list(
        ledger: MeetingActionLedger,
        result: MobileFinalResult,
        filter: MeetingActionFilter = MeetingActionFilter(),
        today: LocalDate = LocalDate.now(),
    ): List<MeetingActionView> = ledger.actions
        .asSequence()
        .filter { it.meetingId == result.meetingId }
        .map { action ->
            val stale = isStale(action, result)
            MeetingActionView(
                action = action,
                staleEvidence = stale,
                overdue = action.dueDate?.let(LocalDate::parse)?.isBefore(today) == true &&
                    action.status !in setOf(MeetingActionStatus.DONE, MeetingActionStatus.DISCARDED),
                ownerUnassigned = action.owner == null,
            )
        }
        .filter { filter.status == null || it.action.status == filter.status }
        .filter { action ->
            filter.dueFrom == null || action.action.dueDate
                ?.let(LocalDate::parse)
                ?.let { !it.isBefore(filter.dueFrom) } == true
        }
        .filter { action ->
            filter.dueTo == null || action.action.dueDate
                ?.let(LocalDate::parse)
                ?.let { !it.isAfter(filter.dueTo) } == true
        }
        .filter { !filter.overdueOnly || it.overdue }
        .filter { !filter.ownerUnassignedOnly || it.ownerUnassigned }
        .filter { !filter.staleEvidenceOnly || it.staleEvidence }
        .sortedWith(
            compareBy<MeetingActionView> { it.action.status == MeetingActionStatus.DISCARDED }
                .thenByDescending { it.action.updatedAtEpochMs },
        )
        .toList()

    /**
     * An action is stale if it belongs to another meeting or revision, or if any of its evidence
     * segments is missing or differs from the current one.
     */
    fun isStale(action: MeetingAction, result: MobileFinalResult): Boolean {
        if (
            action.meetingId != result.meetingId ||
            action.revisionSha256 != result.finalRevisionSha256
        ) {
            return true
        }
        // The list position is kept with each segment, so a segment that only moved within the
        // transcript also counts as changed.
        val currentSegments = result.segments.withIndex().associateBy { it.value.segmentId }
        return action.evidence.any { evidence ->
            val current = currentSegments[evidence.segmentId] ?: return@any true
            // The evidence is rebuilt from the current segment, and data-class equality compares
            // every field, including the digest.
            evidence != evidenceFor(current.value, current.index)
        }
    }

    private fun evidenceFor(
        result: MobileFinalResult,
        ids: List<String>,
    ): List<MeetingActionEvidence> {
        // Segments are indexed by id, and the position in the list becomes the evidence sequence.
        val byId = result.segments.withIndex().associateBy { it.value.segmentId }
        return ids.map { id ->
            val segment = byId[id] ?: throw IllegalArgumentException("action evidence segment is unavailable")
            evidenceFor(segment.value, segment.index)
        }
    }

    /**
     * The digest covers the id, sequence, timing and text, so a change to any of them alters
     * evidenceSha256.
     */
    private fun evidenceFor(
        segment: FinalTranscriptSegment,
        sequence: Int,
    ): MeetingActionEvidence = MeetingActionEvidence(
        segmentId = segment.segmentId,
        sequence = sequence,
        startMs = segment.startMs,
        endMs = segment.endMs,
        textSnapshot = segment.text,
        evidenceSha256 = evidenceDigest(
            segmentId = segment.segmentId,
            sequence = sequence,
            startMs = segment.startMs,
            endMs = segment.endMs,
            text = segment.text,
        ),
    )

    private fun newEvent(
        before: MeetingAction?,
        after: MeetingAction,
        actorId: String,
        reason: String,
        nowEpochMs: Long,
    ): MeetingActionEvent {
        val eventId = ActionUuid7.new(nowEpochMs)
        val beforeSha = before?.let(::actionDigest)
        val afterSha = actionDigest(after)
        // With no before state the event is CREATED with fromVersion 0; otherwise it is UPDATED
        // and stores both states' digests.
        val eventType = if (before == null) "CREATED" else "UPDATED"
        val cleanReason = reason.trim()
        return MeetingActionEvent(
            eventId = eventId,
            actionId = after.actionId,
            fromVersion = before?.recordVersion ?: 0,
            toVersion = after.recordVersion,
            eventType = eventType,
            actorId = actorId,
            changeReason = cleanReason,
            occurredAtEpochMs = nowEpochMs,
            beforeSha256 = beforeSha,
            afterSha256 = afterSha,
            eventSha256 = eventDigest(
                eventId,
                after.actionId,
                before?.recordVersion ?: 0,
                after.recordVersion,
                eventType,
                actorId,
                cleanReason,
                nowEpochMs,
                beforeSha,
                afterSha,
            ),
        )
    }
}
