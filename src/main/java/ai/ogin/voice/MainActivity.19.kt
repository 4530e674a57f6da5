/*
 * Turns capture and playback-audio state into the screen's online-meeting audio controls and its
 * voice interpretation status line, with all user-facing text in Japanese.
 * renderOnlineMeetingAudio resolves the playback snapshot for the current capture session, caches
 * it in onlineMeetingAudioSnapshot, then sets which buttons are enabled, the consent button label
 * and a combined status label. voiceInterpretationStatus builds one status sentence from an
 * interpretation snapshot and the saved preferences. The lateinit views, store and preferences
 * must be assigned before either method runs, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.interpretation.TextToSpeechCapabilityStatus
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationSnapshot
import ai.ogin.voice.interpretation.VoiceInterpretationStatus
import ai.ogin.voice.interpretation.VoiceOutputRoute
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioSnapshot
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioStateStore
import ai.ogin.voice.onlineaudio.PlaybackImportStatus
import ai.ogin.voice.onlineaudio.PlaybackLiveStatus
import android.app.Activity
import android.os.Build
import android.widget.Button
import android.widget.TextView

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    /**
     * Last playback snapshot that renderOnlineMeetingAudio resolved. It is null when there is no
     * capture session or the load failed.
     */
    private var onlineMeetingAudioSnapshot: OnlineMeetingAudioSnapshot? = null
    private lateinit var onlineMeetingAudioConsentButton: Button
    private lateinit var onlineMeetingAudioImportButton: Button
    private lateinit var onlineMeetingAudioStopButton: Button
    private lateinit var onlineMeetingAudioStatusLabel: TextView
    private lateinit var onlineMeetingAudioStateStore: OnlineMeetingAudioStateStore
    private lateinit var voiceInterpretationPreferences: VoiceInterpretationPreferences

    /**
     * The cached default is read from the field at call time. A caller can pass a freshly received
     * snapshot so the store is not read.
     */
    private fun renderOnlineMeetingAudio(
        capture: CaptureSnapshot?,
        cached: OnlineMeetingAudioSnapshot? = onlineMeetingAudioSnapshot
    ) {
        val sessionId = capture?.sessionId
        // Reuse the cached state when it belongs to the same session; otherwise load it, treating failures as no state.
        val snapshot = if (sessionId == null) {
            null
        } else {
            // Example: the cached snapshot is for session "A" and the capture is session "B", so
            // "B" is loaded from the store. If load throws, the snapshot is null and the panel
            // shows its not-yet-started text.
            cached?.takeIf { it.sessionId == sessionId } ?: runCatching { onlineMeetingAudioStateStore.load(sessionId) }.getOrNull()
        }
        // The field is overwritten even with null, so a snapshot from an earlier session is never
        // matched later.
        onlineMeetingAudioSnapshot = snapshot
        // A null capture counts as IDLE. That disables consent and import, and stop stays off
        // because there is no snapshot.
        val capturePhase = capture?.phase ?: CapturePhase.IDLE
        val playbackProjecting = snapshot?.projectionActive == true

        // Consent needs API 29 (Q) or later, an active recording and no projection already
        // running, so a second consent prompt cannot stack on a live one.
        onlineMeetingAudioConsentButton.isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            capturePhase == CapturePhase.RECORDING && !playbackProjecting
        onlineMeetingAudioStopButton.isEnabled = playbackProjecting
        // Import is allowed while recording or paused, but not while an import is in progress,
        // which blocks concurrent imports.
        onlineMeetingAudioImportButton.isEnabled =
            setOf(CapturePhase.RECORDING, CapturePhase.PAUSED).contains(capturePhase) &&
            snapshot?.importStatus != PlaybackImportStatus.IMPORTING

        val playbackState = snapshot?.liveStatus
        // Denied, blocked, lost, stopped and failed states relabel the button to reopen Android's
        // consent screen. Null and the other states keep the first-time consent label.
        onlineMeetingAudioConsentButton.text = when (playbackState) {
            PlaybackLiveStatus.CONSENT_DENIED,
            PlaybackLiveStatus.POLICY_BLOCKED,
            PlaybackLiveStatus.ROUTE_LOST,
            PlaybackLiveStatus.STOPPED,
            PlaybackLiveStatus.FAILED -> "Androidの同意画面をもう一度開く"
            else -> "端末再生音声の取得に同意する"
        }

        // The when covers null and every status, so it needs no else. Inside the CAPTURING branch
        // snapshot is smart-cast non-null, because a non-null liveStatus implies a snapshot.
        val liveText = when (snapshot?.liveStatus) {
            null ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    "Androidの明示同意後、取得を許可した再生元の音声だけを別レーンへ保存できます。"
                } else {
                    "端末再生音声の取得には Android 10 以降が必要です。"
                }
            PlaybackLiveStatus.CONSENT_REQUIRED -> "端末再生音声は未取得です。開始には毎回Androidの明示同意が必要です。"
            PlaybackLiveStatus.STARTING -> "端末再生音声の取得経路を確認しています。通常のマイク録音は継続しています。"
            PlaybackLiveStatus.CAPTURING ->
                "取得可能な端末再生音声を別レーンへ保存中です（${snapshot.liveChunkCount}チャンク・${snapshot.livePcmByteCount}バイト）。"
            PlaybackLiveStatus.NO_ELIGIBLE_APPLICATION ->
                "取得可能な再生音声を検出していません。再生元アプリの方針や音声用途により取得できない場合があります。"
            PlaybackLiveStatus.NOT_SUPPORTED ->
                "この端末では端末再生音声の取得を利用できません。通常のマイク録音は継続します。"
            PlaybackLiveStatus.CONSENT_DENIED ->
                "Androidの同意がないため端末再生音声は取得していません。"
            PlaybackLiveStatus.POLICY_BLOCKED ->
                "再生元アプリの取得方針または端末の制約により、端末再生音声を取得できませんでした。"
            PlaybackLiveStatus.ROUTE_LOST ->
                "Androidの共有経路が終了しました。再開する場合は、もう一度明示同意してください。"
            PlaybackLiveStatus.STOPPED ->
                "端末再生音声の取得を停止しました。保存済みの別レーンは保持しています。"
            PlaybackLiveStatus.FAILED ->
                "端末再生音声の取得に失敗しました。通常のマイク録音と保存済み原音には影響しません。"
        }

        val importText = when (snapshot?.importStatus) {
            // Idle or missing import state yields an empty string, which the join below drops.
            PlaybackImportStatus.IDLE, null -> ""
            PlaybackImportStatus.IMPORTING ->
                "選択したメディアから音声トラックだけを取り込んでいます。"
            PlaybackImportStatus.COMPLETED ->
                "選択メディアの音声だけを取り込みました（${snapshot.importedArtifact?.byteCount ?: 0L}バイト）。"
            PlaybackImportStatus.NO_AUDIO_TRACK ->
                "選択したメディアに対応可能な音声トラックがありませんでした。"
            PlaybackImportStatus.FAILED ->
                "選択メディアから音声だけを取り込めませんでした。"
        }
        // Blank parts are filtered out, so a live-only status gives one line with no trailing
        // newline.
        onlineMeetingAudioStatusLabel.text = listOf(liveText, importText).filter { it.isNotBlank() }.joinToString("\n")
        // Copies the visible text so accessibility services announce the same status.
        onlineMeetingAudioStatusLabel.contentDescription = onlineMeetingAudioStatusLabel.text
    }

    /**
     * Reads preferences only when snapshot is null or has no selected voice; otherwise it uses
     * only the snapshot.
     */
    private fun voiceInterpretationStatus(snapshot: VoiceInterpretationSnapshot?): String {
        if (snapshot == null) {
            return if (voiceInterpretationPreferences.enabled) {
                "録音開始後に端末内読み上げ音声と言語の利用可否を確認します。ヘッドホンを接続してください。"
            } else {
                "音声通訳はオフです。録音開始後も録音・字幕・翻訳とは独立して動作します。"
            }
        }
        // Voice name precedence: the engine-reported voice, then the saved preference, then the
        // "自動" fallback.
        val selectedVoice = snapshot.capability.selectedVoiceName
            ?: voiceInterpretationPreferences.selectedVoiceName
            ?: "自動"
        val routeText = when (snapshot.outputRoute) {
            VoiceOutputRoute.HEADPHONES -> "出力: ヘッドホン"
            VoiceOutputRoute.SPEAKER -> "出力: スピーカー（エコー注意）"
            VoiceOutputRoute.BLOCKED_NO_HEADPHONES -> "出力: ヘッドホン待ち"
        }
        val stateText = when (snapshot.status) {
            VoiceInterpretationStatus.DISABLED -> "音声通訳はオフです"
            VoiceInterpretationStatus.PAUSED -> "音声通訳だけ一時停止中です"
            VoiceInterpretationStatus.STOPPED -> "この会議の音声通訳は終了しました"
            VoiceInterpretationStatus.INITIALIZING -> "端末内読み上げ音声を確認中です"
            VoiceInterpretationStatus.WAITING_FOR_TRANSLATION -> "確定した翻訳を待っています"
            VoiceInterpretationStatus.WAITING_FOR_HEADPHONES ->
                "ヘッドホンが未接続のため読み上げを開始していません"
            VoiceInterpretationStatus.READY -> "端末内音声通訳を利用できます"
            VoiceInterpretationStatus.SPEAKING -> "端末内音声で読み上げ中です"
            // DEGRADED is narrowed by the TTS capability status. Any capability status not listed
            // gets a generic failure message.
            VoiceInterpretationStatus.DEGRADED -> when (snapshot.capability.status) {
                TextToSpeechCapabilityStatus.ENGINE_UNAVAILABLE -> "端末の読み上げエンジンを利用できません"
                TextToSpeechCapabilityStatus.LANGUAGE_UNSUPPORTED -> "この翻訳先言語は端末内読み上げに対応していません"
                TextToSpeechCapabilityStatus.VOICE_UNAVAILABLE -> "この言語のインストール済み端末内音声を利用できません"
                TextToSpeechCapabilityStatus.CLOSED -> "音声通訳は終了しました"
                else -> "音声通訳を継続できませんでした"
            }
        }
        val language = snapshot.targetLanguageTag
        // Example: status READY, tag "en", no voice, headphones, 2 queued gives the ready text,
        // then 言語: en, 音声: 自動, the headphone route and 待機 2件, followed by the note that recording
        // continues.
        return "$stateText。言語: $language・音声: $selectedVoice・$routeText・待機 ${snapshot.queuedCount}件。問題があっても録音・字幕・翻訳は継続します。"
    }

}
