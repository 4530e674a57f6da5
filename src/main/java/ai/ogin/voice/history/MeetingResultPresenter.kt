/*
 * Builds the display values for a stored meeting record and its final result. It first checks that
 * both belong to the same session, meeting and transcript revision. It then picks a state, and
 * that state chooses the title, status label and description. Confirmation is offered only in the
 * review-required state. A separate helper summarizes how the final transcript differs from the
 * saved live captions.
 */
package ai.ogin.voice.history

import ai.ogin.voice.finalresults.FinalProcessingCompleteness
import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.finalresults.MobileFinalResult

/**
 * Converts a verified result bundle into a typed user-facing state.
 */
internal object MeetingResultPresenter {
    fun describe(
        record: MeetingHistoryRecord,
        result: MobileFinalResult,
    ): MeetingResultPresentation {
        // All three identity checks throw IllegalArgumentException on mismatch, so a result can
        // never be shown under another meeting's record.
        require(record.sessionId == result.sessionId) { "record/result session identity mismatch" }
        require(record.meetingId == result.meetingId) { "record/result meeting identity mismatch" }
        require(record.finalRevisionSha256 == result.finalRevisionSha256) {
            "record/result transcript revision mismatch"
        }
        // A record without a final result status is rejected here, before any state is computed.
        val status = requireNotNull(record.finalResultStatus) { "record has no verified final result" }
        val completeness = result.processingReceipt.completeness
        val isPartial = !result.processingReceipt.isVerifiedFullAudio
        // Partial audio outranks status, so a READY status over audio that is not verified in full
        // still yields PARTIAL; only a full-audio READY result becomes READY.
        val state = when {
            isPartial -> MeetingResultPresentationState.PARTIAL
            status == FinalResultStatus.READY -> MeetingResultPresentationState.READY
            else -> MeetingResultPresentationState.REVIEW_REQUIRED
        }
        // The detail is null outside PARTIAL, and it is read only in PARTIAL branches, so the
        // literal text "null" never reaches the description.
        val partialDurationDetail = if (isPartial) {
            "収録 ${
                MeetingShareFormatter.formatDuration(result.processingReceipt.capturedAudioDurationMs)
            } に対して、処理済みは ${
                MeetingShareFormatter.formatDuration(result.processedAudioDurationMs)
            } です。"
        } else {
            null
        }

        return MeetingResultPresentation(
            state = state,
            title = when (state) {
                MeetingResultPresentationState.READY -> "会議後の結果"
                MeetingResultPresentationState.REVIEW_REQUIRED -> "確認が必要な会議後結果"
                MeetingResultPresentationState.PARTIAL -> "会議後の部分結果"
            },
            statusLabel = when (state) {
                MeetingResultPresentationState.READY -> "内容確認済み"
                MeetingResultPresentationState.REVIEW_REQUIRED -> "内容の確認が必要"
                // These branches throw if completeness says verified full audio while
                // isVerifiedFullAudio is false, so those two receipt fields must agree.
                MeetingResultPresentationState.PARTIAL -> when (completeness) {
                    FinalProcessingCompleteness.PARTIAL -> "部分結果 / 全体処理未完了"
                    FinalProcessingCompleteness.UNVERIFIED_LEGACY -> "検証未完了 / 旧形式の結果"
                    FinalProcessingCompleteness.VERIFIED_FULL_AUDIO ->
                        error("verified result cannot be partial")
                }
            },
            statusDescription = when (state) {
                MeetingResultPresentationState.READY ->
                    "原音と処理結果の整合性を確認し、内容確認の記録がある会議後結果です。"
                MeetingResultPresentationState.REVIEW_REQUIRED ->
                    "原音に結合された会議後結果です。共有や確定の前に内容を確認してください。"
                MeetingResultPresentationState.PARTIAL -> when (completeness) {
                    FinalProcessingCompleteness.PARTIAL ->
                        "$partialDurationDetail 収録全体の処理が完了していないため、確認済みの結果として扱えません。"
                    FinalProcessingCompleteness.UNVERIFIED_LEGACY ->
                        "$partialDurationDetail 旧形式では収録全体を処理した証明がないため、確認済みの結果として扱えません。"
                    FinalProcessingCompleteness.VERIFIED_FULL_AUDIO ->
                        error("verified result cannot be partial")
                }
            },
            canConfirm = state == MeetingResultPresentationState.REVIEW_REQUIRED,
            liveDifferenceText = liveDifferenceText(result),
        )
    }

    /**
     * Without a saved live revision hash, no counts are shown; otherwise the reconcile changes are
     * counted by their kind's wire name.
     */
    private fun liveDifferenceText(result: MobileFinalResult): String {
        val liveRevisionSha256 = result.reconcile.liveRevisionSha256
        if (liveRevisionSha256 == null) {
            return "会議中の字幕が保存・検証されていないため、差分は表示しません。"
        }
        // Kinds missing from the changes count as zero, and wire names other than these four are
        // left out. For example, kinds changed, changed and added give 2 changed, 1 added, 0
        // removed and 0 unchanged.
        val counts = result.reconcile.changes.groupingBy { it.kind.wireName }.eachCount()
        val changed = counts["changed"] ?: 0
        val added = counts["added"] ?: 0
        val removed = counts["removed"] ?: 0
        val unchanged = counts["unchanged"] ?: 0
        return "保存済みLIVE版との検証済み差分: 変更$changed、追加$added、削除$removed、同一$unchanged"
    }
}
