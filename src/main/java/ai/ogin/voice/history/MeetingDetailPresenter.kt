/*
 * Builds the detail screen's display strings and visibility flags from one meeting history record
 * and whether the catalog can be written. A non-null final result status decides the result
 * wording on its own. Only when it is null does the recording status pick the text.
 */
package ai.ogin.voice.history

import ai.ogin.voice.finalresults.FinalResultStatus

object MeetingDetailPresenter {
  fun describe(
    record: MeetingHistoryRecord,
    catalogWritable: Boolean,
  ): MeetingDetailPresentation {
    // These statuses mean the meeting can still change, so archiving stays disabled for them even
    // when the catalog is writable.
    val mutableStatus = record.status in setOf(
      MeetingHistoryStatus.RECORDING,
      MeetingHistoryStatus.PAUSED,
      MeetingHistoryStatus.PROCESSING,
      MeetingHistoryStatus.RECOVERY_NEEDED,
    )
    // The recording status matters here only when no final result exists.
    val finalStatus = when (record.finalResultStatus) {
      FinalResultStatus.READY -> "内容確認済み"
      FinalResultStatus.REVIEW_REQUIRED -> "確認が必要"
      null -> when (record.status) {
        MeetingHistoryStatus.PROCESSING -> "処理中"
        MeetingHistoryStatus.RECOVERY_NEEDED -> "復旧後に処理"
        else -> "未処理"
      }
    }
    val resultDescription = when (record.finalResultStatus) {
      FinalResultStatus.READY ->
        "保存済みの文字起こし・要約・決定事項と、その根拠をこの端末で確認できます。"
      FinalResultStatus.REVIEW_REQUIRED ->
        "確定前に文字起こしと各項目の根拠を確認してください。"
      null -> when (record.status) {
        MeetingHistoryStatus.RECORDING, MeetingHistoryStatus.PAUSED ->
          "録音を終了すると、会議後のローカル処理へ進みます。"
        MeetingHistoryStatus.PROCESSING ->
          "会議後の結果をこの端末で処理しています。原音は保持しています。"
        MeetingHistoryStatus.RECOVERY_NEEDED ->
          "録音データを復旧してから会議後の処理へ進めます。"
        MeetingHistoryStatus.ERROR ->
          "録音データを確認してから、会議後の処理を再試行してください。"
        else ->
          "会議後の処理結果はまだ作成されていません。原音は保持しています。"
      }
    }
    val transcript = if (record.transcriptPreview == null) {
      "文字起こしプレビューはありません。録音原音は削除していません。"
    } else {
      "確認前の端末内プレビューです。共有時にも未確定であることを明示します。"
    }
    // Only an AUDIO_HANDOFF artifact counts as shareable audio, and canShareAudio below uses the
    // same test, so this text and the share option always agree.
    val share = if (record.artifacts.any { it.kind == MeetingArtifactKind.AUDIO_HANDOFF }) {
      "原音と検証情報を含む、この端末で生成した音声ZIPを共有できます。"
    } else {
      "共有用の音声ZIPはありません。録音原音の有無とは別の状態です。"
    }
    // canArchive needs a writable catalog and a settled status, so a writable PROCESSING
    // record stays disabled. The archive label switches on the archived flag.
    return MeetingDetailPresentation(
      statusLabel = buildString {
        append(record.status.userLabel)
        // The archived marker is appended after the status label rather than replacing it.
        if (record.archived) append("・アーカイブ済み")
      },
      finalStatusLabel = finalStatus,
      finalDescription = resultDescription,
      finalCounts = "決定 ${record.finalDecisionCount}件 ・ ToDo ${record.finalTodoCount}件",
      transcriptStatus = transcript,
      audioStatus = share,
      canSaveTitle = catalogWritable,
      canShowFinal = record.finalResultStatus != null,
      canShareFinal = record.finalResultStatus != null,
      canConfirmFinal = record.finalResultStatus == FinalResultStatus.REVIEW_REQUIRED,
      canShareTranscript = record.transcriptPreview != null,
      canShareAudio = record.artifacts.any { it.kind == MeetingArtifactKind.AUDIO_HANDOFF },
      canArchive = catalogWritable && !mutableStatus,
      archiveLabel = if (record.archived) "履歴へ戻す" else "アーカイブ",
    )
  }
}
