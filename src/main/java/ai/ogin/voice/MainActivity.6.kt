/*
 * Wires the main recording screen's buttons to capture commands, navigation and setup flows, and
 * keeps one flag that decides whether the home view or the live capture view is shown. Most
 * handlers first read the current capture snapshot with safeLoadCurrent, then act on its phase.
 * Recording actions are sent as action-string intents to RecordingForegroundService instead of
 * being done here. Whenever showHomeRequested or the live-model state changes, render is called
 * with a fresh snapshot and the scroll view is sent back to the top.
 */
package ai.ogin.voice

import ai.ogin.voice.account.AccountActivity
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.capture.RecordingForegroundService
import ai.ogin.voice.dictionary.DictionaryActivity
import ai.ogin.voice.history.MeetingDetailActivity
import ai.ogin.voice.history.MeetingHistoryActivity
import ai.ogin.voice.live.OnDeviceLiveModelPreparation
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView

/**
 * Also acts as the listener for ChannelCheckRunner, which the channel check button starts through
 * startChannelCheck.
 */
class MainActivity : Activity(), ChannelCheckRunner.Listener {
  private lateinit var backgroundRecordingBanner: TextView

  private lateinit var mainScroll: ScrollView

  private lateinit var permissionButton: Button
  private lateinit var liveAsrSetupButton: Button
  private lateinit var recordButton: Button
  private lateinit var refreshDevicesButton: Button
  private lateinit var channelCheckButton: Button
  private lateinit var softwareMuteButton: Button
  private lateinit var pauseResumeButton: Button
  private lateinit var stopButton: Button
  private lateinit var shareButton: Button
  private lateinit var notificationButton: Button
  private lateinit var liveBackButton: Button
  private lateinit var moreActionsButton: Button
  private lateinit var recoverButton: Button
  private lateinit var finalizeRecoveryButton: Button
  private lateinit var settingsToggleButton: Button
  private lateinit var settingsCloseButton: Button
  private lateinit var settingsScrim: View
  private lateinit var historyButton: Button
  private lateinit var resultsButton: Button
  private lateinit var sourceControlButton: Button
  private lateinit var advancedToggleButton: Button
  /**
   * Set to true only by the live back button and the source control button, and cleared by the
   * record button and the banner; it is passed with the capture phase to
   * ProductNavigationPolicy.activeCaptureContinuesBehindHome.
   */
  private var showHomeRequested = false
  /**
   * Holds the last state reported by the live model manager's prepare callback; it stays null
   * until the setup button has been used once.
   */
  private var liveModelPreparation: OnDeviceLiveModelPreparation? = null

  private fun bindActions() {
    permissionButton.setOnClickListener { requestAudioPermission() }
        liveAsrSetupButton.setOnClickListener {
      getLiveModelManager().prepare { state ->
        liveModelPreparation = state
        render(safeLoadCurrent())
        // Only the Ready, Scheduled, Unavailable and Failed states are announced; any other state
        // only re-renders.
        when (state) {
          OnDeviceLiveModelPreparation.Ready -> {
            announce("端末内ライブ字幕の準備ができました")
          }
          OnDeviceLiveModelPreparation.Scheduled -> {
            announce("端末内ライブ字幕の準備を端末へ依頼しました")
          }
          OnDeviceLiveModelPreparation.Unavailable,
          OnDeviceLiveModelPreparation.Failed -> {
            announce("端末内ライブ字幕を準備できませんでした")
          }
          else -> Unit
        }
      }
    }
    refreshDevicesButton.setOnClickListener { refreshInputs(true) }
    // There are three outcomes: return to a capture that is still running behind home, start a new
    // recording, or open settings to fix whatever is blocking a start.
    recordButton.setOnClickListener {
          val snapshot = safeLoadCurrent()
          if (
        ProductNavigationPolicy.activeCaptureContinuesBehindHome(
              snapshot?.phase ?: CapturePhase.IDLE,
              showHomeRequested,
            )
      ) {
        showHomeRequested = false
        render(snapshot)
        mainScroll.smoothScrollTo(0, 0)
      } else if (hasAudioPermission() && selectedInput() != null) {
        startRecording()
      } else {
        openSettingsPanel()
              // Settings opens even when permission is granted, because the blocker may be a
              // missing input; the permission request is only added when permission is the missing
              // piece.
              if (!hasAudioPermission()) requestAudioPermission()
      }
    }
    // The compact capture banner is an explicit way back to the active recording screen.
    backgroundRecordingBanner.setOnClickListener {
          val snapshot = safeLoadCurrent()
          if (
        ProductNavigationPolicy.activeCaptureContinuesBehindHome(
              snapshot?.phase ?: CapturePhase.IDLE,
              showHomeRequested,
            )
      ) {
        showHomeRequested = false
        render(snapshot)
        mainScroll.smoothScrollTo(0, 0)
      }
    }
    liveBackButton.setOnClickListener {
          val snapshot = safeLoadCurrent()
          if (
        snapshot?.phase in setOf(CapturePhase.PREPARING, CapturePhase.RECORDING, CapturePhase.PAUSED)
      ) {
        showHomeRequested = true
        render(snapshot)
        mainScroll.smoothScrollTo(0, 0)
      }
    }
    notificationButton.setOnClickListener { openNotificationSettings() }
    // Goes through performClick so the home tile always follows the record button's three-way
    // logic.
    findViewById<View>(R.id.homeRecordAction).setOnClickListener { recordButton.performClick() }
    findViewById<View>(R.id.homeNotesAction).setOnClickListener { openMeetingHistory() }
    findViewById<View>(R.id.homeDictionaryAction).setOnClickListener {
      startActivity(Intent(this, DictionaryActivity::class.java))
    }
    pauseResumeButton.setOnClickListener {
          when (safeLoadCurrent()?.phase) {
        CapturePhase.RECORDING ->
          startService(
            RecordingForegroundService.command(
              this,
              "ai.ogin.voice.action.PAUSE_RECORDING",
            )
          )
        // Resume needs a selected input, and its id and stable fingerprint are sent with the
        // command; with no input selected the click is silently ignored. Resume uses
        // startForegroundServiceCompat, while pause uses plain startService.
        CapturePhase.PAUSED ->
          selectedInput()?.let { input ->
            startForegroundServiceCompat(
              RecordingForegroundService.command(
                this,
                "ai.ogin.voice.action.RESUME_RECORDING",
                inputId = input.id,
                inputStableFingerprint = input.stableFingerprint,
              )
            )
          }
        else -> Unit
      }
    }
    stopButton.setOnClickListener {
          AlertDialog.Builder(this)
        .setTitle("この会話を終了しますか？")
        .setMessage("音声を確定し、ローカルAIで文字起こしできる状態にします。")
        .setNegativeButton("会話を続ける", null)
        .setPositiveButton("終了して文字起こしへ") { _, _ ->
          startService(
            RecordingForegroundService.command(
              this,
              "ai.ogin.voice.action.STOP_RECORDING",
            )
          )
        }
        .show()
    }
    moreActionsButton.setOnClickListener { showLiveMoreActions() }
    recoverButton.setOnClickListener {
      val input = selectedInput()
          // Recovery needs an input and announces a prompt instead when none is selected.
          if (input == null) {
        announce("復旧に使うマイクを選んでください")
      } else {
        startForegroundServiceCompat(
          RecordingForegroundService.command(
            this,
            "ai.ogin.voice.action.RECOVER_RECORDING",
            inputId = input.id,
            inputStableFingerprint = input.stableFingerprint,
          )
        )
      }
    }
    // Unlike recover, finalizing sends no input, so it works after the original microphone is
    // gone.
    finalizeRecoveryButton.setOnClickListener {
          AlertDialog.Builder(this)
        .setTitle("保存済みの音声を確定しますか？")
        .setMessage("切断前までに保存できた音声を確定します。元のマイクがなくても、新しい録音を始められる状態に戻せます。")
        .setNegativeButton("戻る", null)
        .setPositiveButton("ここまでを保存") { _, _ ->
          startForegroundServiceCompat(
            RecordingForegroundService.command(
              this,
              "ai.ogin.voice.action.FINALIZE_RECOVERY_RECORDING",
            )
          )
        }
        .show()
    }
    shareButton.setOnClickListener { shareHandoff() }
    channelCheckButton.setOnClickListener { startChannelCheck() }
    softwareMuteButton.setOnClickListener {
      startService(
        RecordingForegroundService.command(
          this,
          "ai.ogin.voice.action.TOGGLE_SOFTWARE_MUTE",
        )
      )
    }
    // The panel is closed before showHomeRequested is set, so the render that follows shows home
    // without the settings overlay.
    sourceControlButton.setOnClickListener {
      closeSettingsPanel()
          showHomeRequested = true
      render(safeLoadCurrent())
      mainScroll.smoothScrollTo(0, 0)
    }
    settingsToggleButton.setOnClickListener { openSettingsPanel(anchor = settingsToggleButton) }
    historyButton.setOnClickListener {
      closeSettingsPanel()
      openMeetingHistory()
    }
    settingsCloseButton.setOnClickListener { closeSettingsPanel() }
    settingsScrim.setOnClickListener { closeSettingsPanel() }
    advancedToggleButton.setOnClickListener { toggleAdvancedDetails() }
        resultsButton.setOnClickListener { startActivity(Intent(this, DictionaryActivity::class.java)) }
        findViewById<Button>(R.id.accountButton).setOnClickListener {
      startActivity(Intent(this, AccountActivity::class.java))
    }
        findViewById<Button>(R.id.openCurrentMeetingButton).setOnClickListener {
      val snapshot = safeLoadCurrent()
          // detailMeetingId turns the phase and meeting id into a detail target; a null snapshot
          // or null result opens the history list instead.
          openMeetingHistory(snapshot?.let { ProductNavigationPolicy.detailMeetingId(it.phase, it.meetingId) })
    }
  }

  /**
   * A null meetingId opens the history list; any other value opens the detail screen for that
   * meeting.
   */
  private fun openMeetingHistory(meetingId: String? = null) {
    startActivity(
      if (meetingId == null) Intent(this, MeetingHistoryActivity::class.java)
      else MeetingDetailActivity.intent(this, meetingId),
    )
  }

  private fun openNotificationSettings() {
        val intent =
      Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        // The package extra limits the system screen to this app's notification settings.
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
      }
    startActivity(intent)
  }

}
