/*
 * Converts between the domain meeting-history record and the database aggregate of one meeting row
 * plus its artifact rows. toAggregate stamps the local workspace and device onto the row, computes
 * the metadata revision digest and stores enums as wire names, while toRecord decodes those names
 * back and drops the identity and revision columns. refreshAggregate wraps toAggregate so that
 * rebuilding an already stored session keeps the row's title, archive flag and metadata version
 * instead of taking them from the incoming record.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.history.MeetingArtifactKind
import ai.ogin.voice.history.MeetingArtifactRef
import ai.ogin.voice.history.MeetingArtifactRoot
import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.identity.LocalIdentitySnapshot

object MeetingHistoryRoomMapper {
    /**
     * Only workspace, device, session, meeting, title, archive flag and version feed the metadata
     * digest, so changes to previews, counts or artifacts leave it unchanged.
     */
    fun toAggregate(
        record: MeetingHistoryRecord,
        identity: LocalIdentitySnapshot,
        metadataVersion: Long = 0L,
    ): MeetingAggregate {
        // A negative version fails with IllegalArgumentException; the default 0 is what
        // refreshAggregate relies on when no row exists yet.
        require(metadataVersion >= 0L)
        val metadataRevisionSha256 = MeetingMetadataRevision.sha256(
            workspaceId = identity.workspaceId,
            originDeviceId = identity.deviceId,
            sessionId = record.sessionId,
            meetingId = record.meetingId,
            title = record.title,
            archived = record.archived,
            metadataVersion = metadataVersion,
        )
        // Artifacts are sorted by kind wire name, so the same record always yields rows in the
        // same order whatever its list order; a null final-result status stays a null column.
        return MeetingAggregate(
            meeting = MeetingRow(
                sessionId = record.sessionId,
                meetingId = record.meetingId,
                workspaceId = identity.workspaceId,
                originDeviceId = identity.deviceId,
                title = record.title,
                createdAtEpochMs = record.createdAtEpochMs,
                startedAtEpochMs = record.startedAtEpochMs,
                durationMs = record.durationMs,
                inputName = record.inputName,
                inputTransport = record.inputTransport,
                statusWireName = record.status.wireName,
                transcriptPreview = record.transcriptPreview,
                transcriptLocale = record.transcriptLocale,
                transcriptRevisionKind = record.transcriptRevisionKind,
                finalResultStatusWireName = record.finalResultStatus?.wireName,
                finalTranscriptPreview = record.finalTranscriptPreview,
                finalSummaryPreview = record.finalSummaryPreview,
                finalDecisionCount = record.finalDecisionCount,
                finalTodoCount = record.finalTodoCount,
                finalRevisionSha256 = record.finalRevisionSha256,
                finalResultSha256 = record.finalResultSha256,
                sourceFingerprintSha256 = record.sourceFingerprintSha256,
                archived = record.archived,
                metadataVersion = metadataVersion,
                metadataRevisionSha256 = metadataRevisionSha256,
                updatedAtEpochMs = record.updatedAtEpochMs,
            ),
            artifacts = record.artifacts
                .sortedBy { artifact -> artifact.kind.wireName }
                .map { artifact ->
                    MeetingArtifactRow(
                        sessionId = record.sessionId,
                        kindWireName = artifact.kind.wireName,
                        rootWireName = artifact.root.wireName,
                        relativePath = artifact.relativePath,
                        byteCount = artifact.byteCount,
                        sha256 = artifact.sha256,
                    )
                },
        )
    }

    /**
     * Rebuilds the aggregate for a record. An existing row must belong to this
     * workspace and device, and keeps its title, archive flag and metadata version;
     * the newer of the two update timestamps is kept.
     */
    fun refreshAggregate(
        record: MeetingHistoryRecord,
        identity: LocalIdentitySnapshot,
        existing: MeetingAggregate?,
    ): MeetingAggregate {
        // No stored row means nothing to preserve, so the record is mapped as is with version 0.
        if (existing == null) return toAggregate(record, identity)
        // A row owned by another workspace or device is rejected with IllegalArgumentException
        // rather than being rebuilt under this identity.
        require(existing.meeting.workspaceId == identity.workspaceId)
        require(existing.meeting.originDeviceId == identity.deviceId)
        // Example: record title "A" at 200 and stored title "B" at 150 give title "B" at 200; with
        // the record at 100 instead, the timestamp stays 150, so it never moves backwards.
        val preserved = record.copy(
            title = existing.meeting.title,
            archived = existing.meeting.archived,
            updatedAtEpochMs = maxOf(record.updatedAtEpochMs, existing.meeting.updatedAtEpochMs),
        )
        // Because title, archive flag, version and identity all come from the stored row, the
        // recomputed digest differs from the stored one only if the record's session or meeting id
        // does.
        return toAggregate(
            record = preserved,
            identity = identity,
            metadataVersion = existing.meeting.metadataVersion,
        )
    }

    /**
     * The record has no fields for workspace, device, metadata version or digest, so those are
     * lost here; artifacts are re-sorted by kind wire name, so the result does not depend on the
     * order the aggregate's list came in.
     */
    fun toRecord(aggregate: MeetingAggregate): MeetingHistoryRecord {
        val meeting = aggregate.meeting
        return MeetingHistoryRecord(
            sessionId = meeting.sessionId,
            meetingId = meeting.meetingId,
            title = meeting.title,
            createdAtEpochMs = meeting.createdAtEpochMs,
            startedAtEpochMs = meeting.startedAtEpochMs,
            durationMs = meeting.durationMs,
            inputName = meeting.inputName,
            inputTransport = meeting.inputTransport,
            status = MeetingHistoryStatus.fromWireName(meeting.statusWireName),
            transcriptPreview = meeting.transcriptPreview,
            transcriptLocale = meeting.transcriptLocale,
            transcriptRevisionKind = meeting.transcriptRevisionKind,
            finalResultStatus = meeting.finalResultStatusWireName?.let(FinalResultStatus::fromWireName),
            finalTranscriptPreview = meeting.finalTranscriptPreview,
            finalSummaryPreview = meeting.finalSummaryPreview,
            finalDecisionCount = meeting.finalDecisionCount,
            finalTodoCount = meeting.finalTodoCount,
            finalRevisionSha256 = meeting.finalRevisionSha256,
            finalResultSha256 = meeting.finalResultSha256,
            sourceFingerprintSha256 = meeting.sourceFingerprintSha256,
            artifacts = aggregate.artifacts
                .sortedBy { artifact -> artifact.kindWireName }
                .map { artifact ->
                    MeetingArtifactRef(
                        kind = MeetingArtifactKind.fromWireName(artifact.kindWireName),
                        root = MeetingArtifactRoot.fromWireName(artifact.rootWireName),
                        relativePath = artifact.relativePath,
                        byteCount = artifact.byteCount,
                        sha256 = artifact.sha256,
                    )
                },
            archived = meeting.archived,
            updatedAtEpochMs = meeting.updatedAtEpochMs,
        )
    }
}
