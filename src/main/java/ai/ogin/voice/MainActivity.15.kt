/*
 * Runs a voice capture screen that does three things. It runs a short channel check through
 * ChannelCheckRunner and shows its progress and result in dialogs through the Listener callbacks.
 * It shares a handoff ZIP only after checking it, and it locks every control when the stored
 * capture state cannot be read. safeLoadCurrent is the single path to the store, and it keeps
 * captureStateUnreadable current. The lateinit store, runner and views must be assigned before any
 * of these methods or callbacks run.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.ArtifactIntegrity
import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.ChannelCheckClassification
import ai.ogin.voice.capture.ChannelCheckFailure
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.HandoffFileProvider
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File

class MainActivity : Activity(), ChannelCheckRunner.Listener {
    private lateinit var store: AtomicCaptureStore
    private lateinit var repository: DeviceCaptureRepository
    private lateinit var channelCheck: ChannelCheckRunner
    /**
     * Set to true when the last load through safeLoadCurrent threw, and reset to false by the next
     * load that succeeds.
     */
    private var captureStateUnreadable = false

    private lateinit var stateLabel: TextView
    private lateinit var statusDetail: TextView
    private lateinit var recordingTimer: TextView
    private lateinit var permissionStatus: TextView
    private lateinit var permissionButton: Button
    private lateinit var settingsLockReason: TextView
    private lateinit var inputSpinner: Spinner
    private lateinit var recordButton: Button
    private lateinit var activeActions: View
    private lateinit var levelPanel: View
    private lateinit var softwareMuteButton: Button
    private lateinit var liveBackButton: Button
    private lateinit var notificationButton: Button
    private lateinit var backgroundRecordingBanner: TextView
    private lateinit var refreshDevicesButton: Button
    private lateinit var channelCheckButton: Button

    private lateinit var channelModeSpinner: Spinner
    private lateinit var autoChannelButton: Button
    private lateinit var monoChannelButton: Button
    private lateinit var stereoChannelButton: Button
    private lateinit var gainSeekBar: SeekBar
    private lateinit var noiseReductionSwitch: Switch

    private lateinit var recoveryExplanation: TextView
    private lateinit var recoverButton: Button
    private lateinit var finalizeRecoveryButton: Button
    private lateinit var shareButton: Button
    private lateinit var handoffStatus: TextView
    private lateinit var meetingStageLabel: TextView
    private lateinit var errorMessage: TextView

    /**
     * Holds the progress dialog so that onPrompt can rewrite its text and onComplete or onFailure
     * can dismiss it before showing their own dialog.
     */
    private var channelDialog: AlertDialog? = null

    /**
     * Without the microphone permission this only asks for it and returns, so the user has to
     * start the check again after granting it. It also returns silently when no input is selected.
     */
    private fun startChannelCheck() {
        if (!hasAudioPermission()) {
            requestAudioPermission()
            return
        }
        val input = selectedInput() ?: return
        // The dialog is shown before the runner starts, so the first prompt already has a dialog
        // to update. Because it is not cancelable, only the negative button closes it early, and
        // that button cancels the runner.
        channelDialog = AlertDialog.Builder(this)
            .setTitle("送信機2台の左右を確認")
            .setMessage("8秒間だけ入力レベルを確認します。音声は保存しません。まず送信機1、次に送信機2へ話してください。")
            .setNegativeButton("中止") { _, _ -> channelCheck.cancel() }
            .setCancelable(false)
            .show()
        channelCheck.start(input.id)
    }

    override fun onPrompt(message: String, leftLevel: Int, rightLevel: Int) {
        channelDialog?.setMessage(
            "$message\n\n左 ${leftLevel}%　右 ${rightLevel}%\n音声は保存していません。",
        )
    }

    override fun onComplete(classification: ChannelCheckClassification, channelCount: Int) {
        // The when expression has no else branch, so adding a classification value forces a new
        // message here. channelCount is used only in the mono or mirrored message.
        val message = when (classification) {
            ChannelCheckClassification.STEREO_SEPARATED ->
                "左右分離と送信機ラベルの確認が完了しました。実際の録音でもメーターを確認してください。"
            ChannelCheckClassification.IDENTITY_CONFIRMATION_REQUIRED ->
                "前半と後半で反対側の信号を検出しました。ただし送信機の識別は音だけで判定できないため、送信機1/2の割当は未確定です。"
            ChannelCheckClassification.MONO_OR_MIRRORED ->
                "現在の経路は${channelCount}チャンネルで、左右分離を確認できませんでした。レシーバーの出力モードを確認してください。"
            ChannelCheckClassification.SIGNAL_TOO_LOW ->
                "入力が小さく判定できませんでした。送信機のミュートとゲインを確認して再試行してください。"
        }
        channelDialog?.dismiss()
        AlertDialog.Builder(this)
            .setTitle("確認結果")
            .setMessage("$message\n\nこれは簡易確認です。DJI MIC MINI 2Sの互換性合格を示すものではありません。")
            .setPositiveButton("閉じる", null)
            .show()
    }

    /**
     * Shows the failure's own userMessage unchanged, after closing the progress dialog.
     */
    override fun onFailure(failure: ChannelCheckFailure) {
        channelDialog?.dismiss()
        AlertDialog.Builder(this)
            .setTitle("入力を確認できませんでした")
            .setMessage(failure.userMessage)
            .setPositiveButton("閉じる", null)
            .show()
    }

    private fun shareHandoff() {
        // A missing snapshot, path, digest or byte count ends the share silently with no error
        // shown. Only a failed location or integrity check shows a message.
        val snapshot = safeLoadCurrent() ?: return
        val packagePath = snapshot.handoffPackagePath ?: return
        val packageFile = File(packagePath)
        val expectedSha256 = snapshot.handoffPackageSha256 ?: return
        val expectedByteCount = snapshot.handoffPackageByteCount ?: return
        // canonicalFile resolves symlinks and ".." segments, so the check compares real paths. A
        // file in a subdirectory of handoff fails the check too, because its parent is not exactly
        // this directory.
        val parent = File(filesDir, "handoff").canonicalFile
        // Only share a package that sits directly in the handoff directory and matches its recorded digest.
        if (
            packageFile.canonicalFile.parentFile != parent ||
            !ArtifactIntegrity.matches(packageFile, expectedByteCount, expectedSha256)
        ) {
            errorMessage.visibility = View.VISIBLE
            errorMessage.setText("共有パッケージを安全に開けませんでした。原音は端末に保持しています。")
            return
        }
        // The content URI is built from the session id and the file, so the raw file path never
        // leaves the app.
        val uri = HandoffFileProvider.uriFor(this, snapshot.sessionId, packageFile)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "OginAI Voice ${snapshot.meetingId}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Putting the URI in clipData as well as EXTRA_STREAM makes the read-permission flag
            // apply to it for the app the user picks from the chooser.
            clipData = ClipData.newRawUri("OginAI Voice handoff", uri)
        }
        startActivity(Intent.createChooser(intent, "音声ZIPを共有"))
    }

    private fun updatePermissionUi() {
        val granted = hasAudioPermission()
        permissionStatus.text = if (granted) {
            "マイクの使用を許可済み"
        } else {
            "マイクの許可が必要です。音声は端末内だけに保存します。"
        }
        permissionButton.visibility = if (granted) View.GONE else View.VISIBLE
    }

    /**
     * With markInterrupted set, this calls store.markInterruptedIfStale instead of loadCurrent.
     * Null comes back both when the load throws and when the store itself returns null. Callers
     * tell the two apart with captureStateUnreadable.
     */
    private fun safeLoadCurrent(markInterrupted: Boolean = false): CaptureSnapshot? =
        try {
            val loaded = if (markInterrupted) {
                store.markInterruptedIfStale()
            } else {
                store.loadCurrent()
            }
            captureStateUnreadable = false
            loaded
        } catch (_: Exception) {
            // A failed load is recorded as unreadable state instead of being propagated.
            captureStateUnreadable = true
            null
        }

    /**
     * Hides every recording, recovery and share control and disables input selection and audio
     * settings. This leaves no action that could start a new capture over state that could not be
     * read.
     */
    private fun renderUnreadableCaptureState() {
        applyMeetingStage(MeetingUiStage.RECOVERY)
        liveBackButton.visibility = View.GONE
        notificationButton.visibility = View.GONE
        backgroundRecordingBanner.visibility = View.GONE
        recordButton.visibility = View.GONE
        activeActions.visibility = View.GONE
        softwareMuteButton.visibility = View.GONE
        recoverButton.visibility = View.GONE
        finalizeRecoveryButton.visibility = View.GONE
        levelPanel.visibility = View.GONE
        shareButton.visibility = View.GONE

        inputSpinner.isEnabled = false
        refreshDevicesButton.isEnabled = false
        channelCheckButton.isEnabled = false

        channelModeSpinner.isEnabled = false
        autoChannelButton.isEnabled = false
        monoChannelButton.isEnabled = false
        stereoChannelButton.isEnabled = false
        gainSeekBar.isEnabled = false
        noiseReductionSwitch.isEnabled = false
        settingsLockReason.visibility = View.VISIBLE
        meetingStageLabel.text = "安全停止"
        stateLabel.text = "会話データを確認できません"
        statusDetail.text = "データを削除せず、安全側で停止しています。"
        recoveryExplanation.text = "保存状態を確認できないため、新しい録音で上書きしていません。原音は端末内に保持しています。"
        errorMessage.visibility = View.VISIBLE
        errorMessage.setText("アプリデータを消去せず、復旧用データを保全してください。")
        handoffStatus.text = "安全を確認できるまで共有を停止しています。"
        // Reads the new state label aloud to screen reader users once all the text has been set.
        stateLabel.announceForAccessibility(stateLabel.text)
    }

    /**
     * Checks the permission on every call instead of caching it, so a permission revoked while the
     * app runs is noticed the next time it is checked.
     */
    private fun hasAudioPermission(): Boolean =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
}
