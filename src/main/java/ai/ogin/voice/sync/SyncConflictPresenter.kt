/*
 * Turns one stored conflict row into display text and action flags for the sync conflict screen.
 * It reads nothing beyond the row and the time zone passed in. describe first works out three
 * facts from the row: whether a local copy exists, whether the local meeting has an active status,
 * and whether the incoming archive flag differs from an active local one. It then uses these facts
 * for both the labels and the flags. The object keeps no mutable state, so calls may come in any
 * order.
 */
package ai.ogin.voice.sync

import ai.ogin.voice.history.MeetingHistoryStatus
import ai.ogin.voice.sync.db.SyncConflictProjectionRow
import ai.ogin.voice.sync.db.SyncInboxConflictReason
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 競合表に保存した行だけから表示文を作る。
 */
object SyncConflictPresenter {
    /**
     * Example: local status RECORDING, localArchived false, incomingArchived true and reason
     * BASE_VERSION_MISMATCH give canResolve true, canUseIncoming false and the recording
     * guidance.
     */
    fun describe(
        row: SyncConflictProjectionRow,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): SyncConflictPresentation {
        val reason = SyncInboxConflictReason.fromWireValue(row.reason)
        val localAvailable = row.localTitle != null && row.localArchived != null
        // A null status yields null, and null is never in the set, so a missing status counts as
        // not active.
        val localActive = row.localStatus?.let(MeetingHistoryStatus::fromWireName) in ACTIVE_STATUSES
        val incomingWouldArchiveActive = localActive && row.incomingArchived != row.localArchived
        val canResolve = localAvailable &&
            reason != SyncInboxConflictReason.IMMUTABLE_IDENTITY_MISMATCH
        val reasonLabel = when (reason) {
            SyncInboxConflictReason.BASE_VERSION_MISMATCH -> "両方の端末で内容が変更されました"
            SyncInboxConflictReason.PROJECTION_MISMATCH -> "表示中の内容が同期版と一致しません"
            SyncInboxConflictReason.IMMUTABLE_IDENTITY_MISMATCH -> "会議の識別情報を確認できません"
            SyncInboxConflictReason.MEETING_NOT_FOUND -> "この端末に対応する会議がありません"
            SyncInboxConflictReason.ACTIVE_MEETING_ARCHIVE_FORBIDDEN -> {
                "録音中の会議をアーカイブしようとしました"
            }
        }
        // Branches are checked in order, so a missing local copy hides the identity and archive
        // messages even when they would also apply.
        val guidance = when {
            !localAvailable -> "自動では反映しません。元の端末で会議を確認してください。"
            reason == SyncInboxConflictReason.IMMUTABLE_IDENTITY_MISMATCH ->
                "安全に同じ会議と確認できないため、どちらも自動では反映しません。"
            incomingWouldArchiveActive ->
                "録音中は受信側のアーカイブ状態を採用できません。録音はそのまま続きます。"
            else -> "端末側・受信側・手入力のいずれかを選ぶと、新しい版として同期します。"
        }
        return SyncConflictPresentation(
            operationId = row.operationId,
            meetingId = row.meetingId,
            headline = row.localTitle ?: row.incomingTitle,
            reasonLabel = reasonLabel,
            recordedAtLabel = DATE_TIME.format(Instant.parse(row.recordedAtUtc).atZone(zoneId)),
            localLabel = row.localTitle?.let { title ->
                "${archiveLabel(requireNotNull(row.localArchived))}・$title"
            } ?: "この端末にはありません",
            incomingLabel = "${archiveLabel(row.incomingArchived)}・${row.incomingTitle}",
            canResolve = canResolve,
            canUseIncoming = canResolve && !incomingWouldArchiveActive,
            guidance = guidance,
        )
    }

    private fun archiveLabel(archived: Boolean): String = if (archived) "アーカイブ" else "通常"

    private val ACTIVE_STATUSES = setOf(
        MeetingHistoryStatus.RECORDING,
        MeetingHistoryStatus.PAUSED,
        MeetingHistoryStatus.PROCESSING,
        MeetingHistoryStatus.RECOVERY_NEEDED,
    )
    private val DATE_TIME = DateTimeFormatter.ofPattern("M/d H:mm", Locale.JAPAN)
}
