/*
 * Maps a capture phase plus permission, input, transcript, mute and live-caption facts into one
 * MeetingUiPresentation of stage, step title, Japanese messages and live-caption fields. present
 * branches on the phase first, and each phase reads only the flags it needs. PREPARING and
 * RECORDING also pass the MobileLiveUiState through liveStatusLabel and liveMessage. The object
 * holds no state, so the same inputs always give the same presentation, in any call order.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.CapturePhase

/**
 * Converts low-level lifecycle and transport state into plain product-facing language.
 */
internal object MeetingUiPresenter {
    /**
     * Used as the live-caption notice by every IDLE branch and by ERROR, where no capture is
     * running and no live status is reported.
     */
    const val POST_CAPTURE_NOTICE =
        "録音開始後にライブ機能の利用状況を表示します。終了後の文字起こしは原音から生成します。"

    /**
     * Builds the complete visible state from capture and transport facts.
     */
    fun present(
        phase: CapturePhase,
        hasAudioPermission: Boolean,
        hasInputs: Boolean,
        probeFailed: Boolean,
        hasTranscript: Boolean,
        transcriptionInProgress: Boolean,
        softwareMuted: Boolean,
        recoveryInputMatches: Boolean,
        userMessage: String?,
        live: MobileLiveUiState = MobileLiveUiState.NOT_CONFIGURED
    ): MeetingUiPresentation = when (phase) {
        // Checks run in a fixed priority: missing permission, then a failed probe, then missing
        // inputs. For example, no permission and no inputs together still yield the permission
        // message, because when takes the first true branch.
        CapturePhase.IDLE -> when {
            !hasAudioPermission -> MeetingUiPresentation(
                stage = MeetingUiStage.BEFORE,
                stepTitle = "会議前",
                primaryMessage = "マイクを許可してください",
                nextAction = "許可後、1タップで録音を開始できます",
                liveCaptionNotice = POST_CAPTURE_NOTICE
            )
            probeFailed -> MeetingUiPresentation(
                stage = MeetingUiStage.BEFORE,
                stepTitle = "会議前",
                primaryMessage = "入力設定を確認できません",
                nextAction = "マイクまたは音声設定を確認して、もう一度お試しください",
                liveCaptionNotice = POST_CAPTURE_NOTICE
            )
            !hasInputs -> MeetingUiPresentation(
                stage = MeetingUiStage.BEFORE,
                stepTitle = "会議前",
                primaryMessage = "マイクが見つかりません",
                nextAction = "本体マイクまたは外部マイクを接続してください",
                liveCaptionNotice = POST_CAPTURE_NOTICE
            )
            else -> MeetingUiPresentation(
                stage = MeetingUiStage.BEFORE,
                stepTitle = "会議前",
                primaryMessage = "録音を始められます",
                nextAction = "マイクを確認し、下のボタンを押してください",
                liveCaptionNotice = POST_CAPTURE_NOTICE
            )
        }

        // PREPARING already counts as DURING and reports live status, so a session that connects
        // before recording is shown. Caption text is visible only when the status is LIVE.
        CapturePhase.PREPARING -> MeetingUiPresentation(
            stage = MeetingUiStage.DURING,
            stepTitle = "会議中",
            primaryMessage = "録音を準備しています",
            nextAction = "マイク経路と保存形式を安全に確認しています",
            liveCaptionNotice = liveMessage(live),
            liveStatusLabel = liveStatusLabel(live.status),
            liveCaption = live.caption,
            showLiveCaption = live.status == MobileLiveStatus.LIVE
        )

        CapturePhase.RECORDING -> MeetingUiPresentation(
            stage = MeetingUiStage.DURING,
            stepTitle = "会議中",
            primaryMessage = if (softwareMuted) "ミュートして録音中" else "録音しています",
            nextAction = if (softwareMuted) {
                "入力は監視し、保存する音声だけを無音にしています"
            } else {
                // userMessage reaches the user here only when not muted, because the muted text
                // takes precedence.
                userMessage ?: "音声を端末へ安全に保存しています"
            },
            liveCaptionNotice = liveMessage(live),
            liveStatusLabel = liveStatusLabel(live.status),
            liveCaption = live.caption,
            showLiveCaption = live.status == MobileLiveStatus.LIVE
        )

        // The last caption is kept but hidden, and a fixed paused label replaces whatever
        // live.status says.
        CapturePhase.PAUSED -> MeetingUiPresentation(
            stage = MeetingUiStage.DURING,
            stepTitle = "会議中",
            primaryMessage = "一時停止中",
            nextAction = "ここまでの音声は保存済みです",
            liveCaptionNotice = "再開するまで新しい音声とライブ字幕は追加しません。",
            liveStatusLabel = "ライブ字幕は一時停止中",
            liveCaption = live.caption,
            showLiveCaption = false
        )

        // FINALIZING stays in DURING but passes no live-caption fields.
        CapturePhase.FINALIZING -> MeetingUiPresentation(
            stage = MeetingUiStage.DURING,
            stepTitle = "終了処理",
            primaryMessage = "音声を確定しています",
            nextAction = "原音と検証情報をまとめています。アプリを閉じずにお待ちください",
            liveCaptionNotice = "文字起こしの開始前に、録音を安全に確定しています。"
        )

        // An existing transcript outranks in-progress transcription in the primary message.
        // nextAction only tells a transcript apart from none, and the live-caption notice is
        // empty.
        CapturePhase.COMPLETE -> MeetingUiPresentation(
            stage = MeetingUiStage.AFTER,
            stepTitle = "会議後",
            primaryMessage = if (hasTranscript) "文字起こしを確認できます" else
                if (transcriptionInProgress) "端末内で文字起こし中" else "録音を保存しました",
            nextAction = if (hasTranscript) {
                "端末内文字起こしです。会議後結果を履歴で確認してください"
            } else {
                "端末内処理の結果を待つか、音声ZIPを共有できます"
            },
            liveCaptionNotice = ""
        )

        // recoveryInputMatches changes only the next action: offering to continue with the
        // original microphone when it matches.
        CapturePhase.RECOVERY_NEEDED -> MeetingUiPresentation(
            stage = MeetingUiStage.RECOVERY,
            stepTitle = "復旧",
            primaryMessage = "保存済みの録音を復旧できます",
            nextAction = if (recoveryInputMatches) {
                "元のマイクで続けるか、保存済み音声だけを確定できます"
            } else {
                "元のマイクがなくても、保存済み音声だけを確定できます"
            },
            liveCaptionNotice = "新しい録音で上書きせず、保存済みデータを保持しています。"
        )

        // ERROR is grouped with the BEFORE stage and falls back to a generic settings hint when
        // userMessage is null.
        CapturePhase.ERROR -> MeetingUiPresentation(
            stage = MeetingUiStage.BEFORE,
            stepTitle = "確認が必要",
            primaryMessage = "録音を開始できませんでした",
            nextAction = userMessage ?: "マイクと音声設定を確認してください",
            liveCaptionNotice = POST_CAPTURE_NOTICE
        )
    }

    /**
     * The when is exhaustive over the enum, so a new status needs a branch here and in
     * liveMessage.
     */
    private fun liveStatusLabel(status: MobileLiveStatus): String = when (status) {
        MobileLiveStatus.NOT_CONFIGURED -> "端末内ライブ字幕は利用できません"
        MobileLiveStatus.CONNECTING -> "ライブ字幕へ接続中"
        MobileLiveStatus.LIVE -> "ライブ字幕"
        MobileLiveStatus.RETRYING -> "ライブ字幕へ再接続中"
        MobileLiveStatus.DEGRADED -> "ライブ字幕に遅れまたは制限があります"
        MobileLiveStatus.STOPPED -> "ライブ字幕は停止しました"
    }

    private fun liveMessage(live: MobileLiveUiState): String = when (live.status) {
        MobileLiveStatus.NOT_CONFIGURED ->
            "この端末では端末内ライブ字幕を利用できません。録音は継続し、終了後の文字起こしへ進めます。"
        MobileLiveStatus.CONNECTING ->
            "録音を止めずにライブ字幕へ接続しています。"
        // With languageTag "ja" and queuedItems 3, the language goes in parentheses and a pending
        // count of 3 follows. With a null tag and 0 queued, only the base sentence and the final
        // period remain.
        MobileLiveStatus.LIVE -> buildString {
            append("字幕を表示しています")
            live.languageTag?.let { append("（言語: $it）") }
            if (live.queuedItems > 0) append("。処理待ち ${live.queuedItems} 件")
            append("。")
        }
        MobileLiveStatus.RETRYING ->
            "ライブ字幕へ再接続しています。録音は継続しています。"
        MobileLiveStatus.DEGRADED ->
            "端末状態に合わせてライブ字幕の負荷を下げています。録音は継続しています。"
        MobileLiveStatus.STOPPED ->
            "ライブ字幕は停止しました。録音済み音声は終了後の文字起こしに利用できます。"
    }
}
