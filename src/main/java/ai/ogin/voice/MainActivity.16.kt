/*
 * Shows the state of capture and live captions, and walks the user through getting microphone
 * access and preparing the on-device live caption model. Broadcasts for capture, level,
 * live-caption and meeting-audio changes come in through a receiver registered for this app only.
 * liveUiState turns a capture snapshot into a MobileLiveUiState, caching the stored live snapshot
 * for each session, and renderLiveModelPreparation uses that state with liveModelPreparation to
 * set the availability text and the setup button. liveUiStore and both views are lateinit, so they
 * must be set before either method runs.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.live.LiveUiSnapshot
import ai.ogin.voice.live.LiveUiStateStore
import ai.ogin.voice.live.LiveUiStatus
import ai.ogin.voice.live.OnDeviceLiveModelPreparation
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var liveUiStore: LiveUiStateStore
    /**
     * Cache of the last live snapshot loaded from liveUiStore; it is reloaded only when the
     * capture session id changes.
     */
    private var liveUiSnapshot: LiveUiSnapshot? = null
    /**
     * Starts as Idle, so until it changes the render adds no preparation message and the button
     * shows its default label.
     */
    private var liveModelPreparation: OnDeviceLiveModelPreparation = OnDeviceLiveModelPreparation.Idle
    private lateinit var liveAsrSetupButton: Button
    private lateinit var liveAvailability: TextView
    /**
     * Set only after registerStateReceiver has called registerReceiver.
     */
    private var receiverRegistered = false
    private val stateReceiver = StateReceiver()

    private fun requestAudioPermission() {
        // RECORD_AUDIO is always requested; POST_NOTIFICATIONS is added only on API 33+ and only
        // while it is not yet granted.
        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }
        requestPermissions(
            permissions.toTypedArray(),
            7301
        )
    }

    /**
     * The positive button opens this app's details page in system settings through a package: URI;
     * the negative button just closes the dialog.
     */
    private fun showPermissionSettingsDialog() {
        AlertDialog.Builder(this)
            .setTitle("マイクを許可してください")
            .setMessage("設定でマイクを許可すると会話を文字起こしへ進められます。許可前に音声へアクセスすることはありません。")
            .setNegativeButton("あとで", null)
            .setPositiveButton("設定を開く") { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
            .show()
    }

    private fun registerStateReceiver() {
        val filter = IntentFilter().apply {
            addAction("ai.ogin.voice.action.CAPTURE_STATE_CHANGED")
            addAction("ai.ogin.voice.action.CAPTURE_LEVEL_CHANGED")
            addAction("ai.ogin.voice.action.LIVE_STATE_CHANGED")
            addAction("ai.ogin.voice.action.ONLINE_MEETING_AUDIO_CHANGED")
        }
        // On API 33+ the flag keeps the receiver from getting these actions from other apps; older
        // versions have no such overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stateReceiver, filter)
        }
        receiverRegistered = true
    }

    private fun liveUiState(snapshot: CaptureSnapshot?): MobileLiveUiState {
        // A null snapshot or a null session id both give NOT_CONFIGURED without touching the
        // store.
        val sessionId = snapshot?.sessionId ?: return MobileLiveUiState.NOT_CONFIGURED
        // Calls for the same session reuse the cache, so store changes within one session are not
        // reread here.
        if (liveUiSnapshot?.sessionId != sessionId) {
            // A failed load leaves the cache null, so the result is NOT_CONFIGURED, and because
            // null never matches, the next call for that session tries the load again.
            liveUiSnapshot = runCatching { liveUiStore.load(sessionId) }.getOrNull()
        }
        val source = liveUiSnapshot ?: return MobileLiveUiState.NOT_CONFIGURED
        // Each LiveUiStatus maps to the MobileLiveStatus of the same name; the other fields are
        // copied across unchanged.
        return MobileLiveUiState(
            sessionId = source.sessionId,
            status = when (source.status) {
                LiveUiStatus.NOT_CONFIGURED -> MobileLiveStatus.NOT_CONFIGURED
                LiveUiStatus.CONNECTING -> MobileLiveStatus.CONNECTING
                LiveUiStatus.LIVE -> MobileLiveStatus.LIVE
                LiveUiStatus.RETRYING -> MobileLiveStatus.RETRYING
                LiveUiStatus.DEGRADED -> MobileLiveStatus.DEGRADED
                LiveUiStatus.STOPPED -> MobileLiveStatus.STOPPED
            },
            caption = source.caption,
            languageTag = source.languageTag,
            queuedItems = source.queuedItems
        )
    }

    private fun renderLiveModelPreparation(
        displayedStage: MeetingUiStage,
        liveState: MobileLiveUiState,
        baseMessage: String
    ) {
        val preparationMessage = when (val preparation = liveModelPreparation) {
            OnDeviceLiveModelPreparation.Idle -> ""
            OnDeviceLiveModelPreparation.Starting ->
                "日本語の端末内字幕を準備しています。"
            is OnDeviceLiveModelPreparation.Progress ->
                "日本語の端末内字幕を準備しています（${preparation.completedPercent}%）。"
            OnDeviceLiveModelPreparation.SystemConfirmation ->
                "端末の確認画面で、日本語オフライン音声モデルの準備を続けてください。"
            OnDeviceLiveModelPreparation.Ready ->
                "日本語の端末内字幕を利用できます。次の音声から字幕を再開します。"
            OnDeviceLiveModelPreparation.Scheduled ->
                "端末へ準備を依頼しました。通信環境を確認し、しばらくしてから準備状況を確認してください。"
            OnDeviceLiveModelPreparation.Unavailable ->
                "この端末では日本語の端末内字幕モデルを準備できません。録音は継続します。"
            OnDeviceLiveModelPreparation.Failed ->
                "端末内字幕の準備に失敗しました。通信環境を確認して再試行できます。録音は継続します。"
        }
        // Blank parts are dropped, so Idle shows only baseMessage, and a blank baseMessage shows
        // only the preparation line.
        liveAvailability.text = listOf(baseMessage, preparationMessage)
            .filter { it.isNotBlank() }
            .joinToString("\n")
        // Starting, Progress and SystemConfirmation count as preparation in progress.
        val active =
            liveModelPreparation == OnDeviceLiveModelPreparation.Starting ||
                liveModelPreparation is OnDeviceLiveModelPreparation.Progress ||
                liveModelPreparation == OnDeviceLiveModelPreparation.SystemConfirmation
        val relevant = liveState.status in setOf(
            MobileLiveStatus.NOT_CONFIGURED,
            MobileLiveStatus.RETRYING,
            MobileLiveStatus.DEGRADED
        )
        // Example: DURING stage, DEGRADED status, canPrepare false, Progress 40% gives a visible
        // button, since active is true.
        val visible = displayedStage == MeetingUiStage.DURING &&
            relevant &&
            (liveModelManager.canPrepare || active)
        liveAsrSetupButton.visibility = if (visible) View.VISIBLE else View.GONE
        // The button is disabled while preparation is active, so it can't be started twice; in the
        // example above it shows 40% but can't be pressed.
        liveAsrSetupButton.isEnabled = visible && !active
        // Ready, Unavailable, Failed and Idle all fall back to the default setup label.
        liveAsrSetupButton.text = when (val preparation = liveModelPreparation) {
            OnDeviceLiveModelPreparation.Starting -> "端末内字幕を準備しています"
            is OnDeviceLiveModelPreparation.Progress ->
                "端末内字幕を準備中 ${preparation.completedPercent}%"
            OnDeviceLiveModelPreparation.SystemConfirmation ->
                "端末の確認画面を操作してください"
            OnDeviceLiveModelPreparation.Scheduled -> "準備状況を確認"
            else -> "端末内字幕を準備"
        }
    }

}
