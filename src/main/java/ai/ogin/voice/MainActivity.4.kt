/*
 * Hosts the app's single screen and adapts its fixed controls to screen size, font scale,
 * orientation and system insets. bindViews caches every view the activity touches into lateinit
 * fields. configureResponsiveFixedControls rewrites layout parameters once from a
 * ProductLayoutPolicy result. configureSystemBarInsets installs a listener that reapplies padding
 * and margins on every inset pass. The cached fields must be bound before the other two run, and
 * configureSystemBarInsets snapshots whatever paddings and margins exist when it is called, so any
 * layout changes meant to be part of that base must come first.
 */
package ai.ogin.voice

import ai.ogin.voice.capture.ChannelCheckRunner
import ai.ogin.voice.ui.ProductLayoutPolicy
import ai.ogin.voice.ui.ProductSegmentedLevelView
import ai.ogin.voice.ui.ProductWaveformView
import android.app.Activity
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

/**
 * Implements ChannelCheckRunner.Listener, so a ChannelCheckRunner can report back to this
 * activity.
 */
class MainActivity : Activity(), ChannelCheckRunner.Listener {
    /**
     * Status texts for the meeting header. Like every lateinit field below, reading one before
     * bindViews has assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var connectionSummary: TextView
    private lateinit var meetingStageLabel: TextView
    private lateinit var stateLabel: TextView
    private lateinit var timerLabel: TextView
    private lateinit var statusDetail: TextView
    private lateinit var errorMessage: TextView

    /**
     * Microphone permission and input device selection controls.
     */
    private lateinit var permissionStatus: TextView
    private lateinit var permissionButton: Button
    private lateinit var inputSpinner: Spinner
    private lateinit var refreshDevicesButton: Button
    private lateinit var deviceDetail: TextView

    /**
     * Recording, live transcript, translation, voice interpretation, meeting audio, insights and
     * recovery controls. The four stage containers hold the before, during, after and recovery
     * views of a meeting.
     */
    private lateinit var recordButton: Button
    private lateinit var activeActions: View
    private lateinit var pauseResumeButton: Button
    private lateinit var stopButton: Button
    private lateinit var moreActionsButton: Button
    private lateinit var liveAvailability: TextView
    private lateinit var liveStatusLabel: TextView
    private lateinit var liveTranscriptPreview: TextView
    private lateinit var translationLanguageSpinner: Spinner
    private lateinit var sourceAndTranslationButton: Button
    private lateinit var translationOnlyButton: Button
    private lateinit var translationStatusLabel: TextView
    private lateinit var translationSetupButton: Button
    private lateinit var translationPauseButton: Button
    private lateinit var translationCopyButton: Button
    private lateinit var liveTranslationPreview: TextView
    private lateinit var liveAsrSetupButton: Button
    private lateinit var liveTranscriptList: LinearLayout
    private lateinit var voiceInterpretationEnabledSwitch: Switch
    private lateinit var voiceInterpretationStatusLabel: TextView
    private lateinit var voiceInterpretationPauseButton: Button
    private lateinit var voiceInterpretationVoiceSpinner: Spinner
    private lateinit var voiceInterpretationRateSeekBar: SeekBar
    private lateinit var voiceInterpretationRateLabel: TextView
    private lateinit var voiceInterpretationVolumeSeekBar: SeekBar
    private lateinit var voiceInterpretationVolumeLabel: TextView
    private lateinit var voiceInterpretationSpeakerSwitch: Switch
    private lateinit var voiceInterpretationEchoWarning: TextView
    private lateinit var onlineMeetingAudioStatusLabel: TextView
    private lateinit var onlineMeetingAudioConsentButton: Button
    private lateinit var onlineMeetingAudioStopButton: Button
    private lateinit var onlineMeetingAudioImportButton: Button
    private lateinit var liveInsightsStatusLabel: TextView
    private lateinit var liveInsightsPreview: TextView
    private lateinit var recoveryExplanation: TextView
    private lateinit var softwareMuteButton: Button
    private lateinit var recoverButton: Button
    private lateinit var finalizeRecoveryButton: Button
    private lateinit var liveBackButton: Button
    private lateinit var notificationButton: Button
    private lateinit var backgroundRecordingBanner: TextView
    private lateinit var transcriptPreview: TextView
    /**
     * mainScroll and controlDock are also read by both layout methods, which pad and resize them
     * directly.
     */
    private lateinit var beforeMeetingContainer: View
    private lateinit var duringMeetingContainer: View
    private lateinit var afterMeetingContainer: View
    private lateinit var recoveryMeetingContainer: View
    private lateinit var mainScroll: ScrollView
    private lateinit var controlDock: View

    /**
     * Level meters: the stereo bars, the live waveform and the segmented meter on the home area
     * with its numeric label.
     */
    private lateinit var levelPanel: View
    private lateinit var leftLevel: ProgressBar
    private lateinit var rightLevel: ProgressBar
    private lateinit var liveWaveform: ProductWaveformView
    private lateinit var homeInputLevelMeter: ProductSegmentedLevelView
    private lateinit var homeInputLevelValue: TextView

    /**
     * Handoff status, sharing and the channel check trigger.
     */
    private lateinit var handoffStatus: TextView
    private lateinit var shareButton: Button
    private lateinit var channelCheckButton: Button

    /**
     * Navigation buttons, the settings sheet with its scrim, and the capture format choices.
     */
    private lateinit var settingsToggleButton: Button
    private lateinit var sourceControlButton: Button
    private lateinit var resultsButton: Button
    private lateinit var historyButton: Button
    private lateinit var settingsCloseButton: Button
    private lateinit var settingsScrim: View
    private lateinit var settingsPanel: View
    private lateinit var advancedToggleButton: Button
    private lateinit var advancedDetailsPanel: View
    private lateinit var channelModeSpinner: Spinner
    private lateinit var autoChannelButton: Button
    private lateinit var monoChannelButton: Button
    private lateinit var stereoChannelButton: Button
    private lateinit var formatProbeStatus: TextView

    /**
     * Gain slider and its value readout.
     */
    private lateinit var gainSeekBar: SeekBar
    private lateinit var gainValueLabel: TextView

    /**
     * Noise reduction toggle plus texts explaining why it or other settings are unavailable.
     */
    private lateinit var noiseReductionSwitch: Switch
    private lateinit var noiseReductionReason: TextView
    private lateinit var settingsLockReason: TextView
    private lateinit var djiHardwareStatus: TextView

    /**
     * Looks up each view by id in the current content view, so it needs the content view already
     * set. A missing id yields null, which Kotlin rejects with a NullPointerException when it is
     * stored in a non-null field. A view of the wrong class fails with a ClassCastException at the
     * same point.
     */
    private fun bindViews() {
        mainScroll = findViewById(R.id.mainScroll)
        controlDock = findViewById(R.id.controlDock)
        connectionSummary = findViewById(R.id.connectionSummary)
        meetingStageLabel = findViewById(R.id.meetingStageLabel)
        stateLabel = findViewById(R.id.stateLabel)
        beforeMeetingContainer = findViewById(R.id.beforeMeetingContainer)
        duringMeetingContainer = findViewById(R.id.duringMeetingContainer)
        afterMeetingContainer = findViewById(R.id.afterMeetingContainer)
        recoveryMeetingContainer = findViewById(R.id.recoveryMeetingContainer)
        liveAvailability = findViewById(R.id.liveAvailability)
        liveAsrSetupButton = findViewById(R.id.liveAsrSetupButton)
        liveStatusLabel = findViewById(R.id.liveStatusLabel)
        liveTranscriptPreview = findViewById(R.id.liveTranscriptPreview)
        liveTranscriptList = findViewById(R.id.liveTranscriptList)
        translationLanguageSpinner = findViewById(R.id.translationLanguageSpinner)
        sourceAndTranslationButton = findViewById(R.id.sourceAndTranslationButton)
        translationOnlyButton = findViewById(R.id.translationOnlyButton)
        translationStatusLabel = findViewById(R.id.translationStatusLabel)
        translationSetupButton = findViewById(R.id.translationSetupButton)
        translationPauseButton = findViewById(R.id.translationPauseButton)
        translationCopyButton = findViewById(R.id.translationCopyButton)
        liveTranslationPreview = findViewById(R.id.liveTranslationPreview)
        voiceInterpretationEnabledSwitch = findViewById(R.id.voiceInterpretationEnabledSwitch)
        voiceInterpretationStatusLabel = findViewById(R.id.voiceInterpretationStatusLabel)
        voiceInterpretationPauseButton = findViewById(R.id.voiceInterpretationPauseButton)
        voiceInterpretationVoiceSpinner = findViewById(R.id.voiceInterpretationVoiceSpinner)
        voiceInterpretationRateSeekBar = findViewById(R.id.voiceInterpretationRateSeekBar)
        voiceInterpretationRateLabel = findViewById(R.id.voiceInterpretationRateLabel)
        voiceInterpretationVolumeSeekBar = findViewById(R.id.voiceInterpretationVolumeSeekBar)
        voiceInterpretationVolumeLabel = findViewById(R.id.voiceInterpretationVolumeLabel)
        voiceInterpretationSpeakerSwitch = findViewById(R.id.voiceInterpretationSpeakerSwitch)
        voiceInterpretationEchoWarning = findViewById(R.id.voiceInterpretationEchoWarning)
        onlineMeetingAudioStatusLabel = findViewById(R.id.onlineMeetingAudioStatusLabel)
        onlineMeetingAudioConsentButton = findViewById(R.id.onlineMeetingAudioConsentButton)
        onlineMeetingAudioStopButton = findViewById(R.id.onlineMeetingAudioStopButton)
        onlineMeetingAudioImportButton = findViewById(R.id.onlineMeetingAudioImportButton)
        liveInsightsStatusLabel = findViewById(R.id.liveInsightsStatusLabel)
        liveInsightsPreview = findViewById(R.id.liveInsightsPreview)
        recoveryExplanation = findViewById(R.id.recoveryExplanation)
        transcriptPreview = findViewById(R.id.transcriptPreview)
        timerLabel = findViewById(R.id.timerLabel)
        statusDetail = findViewById(R.id.statusDetail)
        errorMessage = findViewById(R.id.errorMessage)
        permissionStatus = findViewById(R.id.permissionStatus)
        permissionButton = findViewById(R.id.permissionButton)
        inputSpinner = findViewById(R.id.inputSpinner)
        deviceDetail = findViewById(R.id.deviceDetail)
        recordButton = findViewById(R.id.recordButton)
        activeActions = findViewById(R.id.activeActions)
        pauseResumeButton = findViewById(R.id.pauseResumeButton)
        stopButton = findViewById(R.id.stopButton)
        moreActionsButton = findViewById(R.id.moreActionsButton)
        liveBackButton = findViewById(R.id.liveBackButton)
        notificationButton = findViewById(R.id.notificationButton)
        backgroundRecordingBanner = findViewById(R.id.backgroundRecordingBanner)
        softwareMuteButton = findViewById(R.id.softwareMuteButton)
        recoverButton = findViewById(R.id.recoverButton)
        finalizeRecoveryButton = findViewById(R.id.finalizeRecoveryButton)
        levelPanel = findViewById(R.id.levelPanel)
        leftLevel = findViewById(R.id.leftLevel)
        rightLevel = findViewById(R.id.rightLevel)
        liveWaveform = findViewById(R.id.liveWaveform)
        homeInputLevelMeter = findViewById(R.id.homeInputLevelMeter)
        homeInputLevelValue = findViewById(R.id.homeInputLevelValue)
        handoffStatus = findViewById(R.id.handoffStatus)
        shareButton = findViewById(R.id.shareButton)
        channelCheckButton = findViewById(R.id.channelCheckButton)
        refreshDevicesButton = findViewById(R.id.refreshDevicesButton)
        settingsToggleButton = findViewById(R.id.settingsToggleButton)
        sourceControlButton = findViewById(R.id.sourceControlButton)
        resultsButton = findViewById(R.id.resultsButton)
        historyButton = findViewById(R.id.historyButton)
        settingsCloseButton = findViewById(R.id.settingsCloseButton)
        settingsScrim = findViewById(R.id.settingsScrim)
        settingsPanel = findViewById(R.id.settingsPanel)
        advancedToggleButton = findViewById(R.id.advancedToggleButton)
        advancedDetailsPanel = findViewById(R.id.advancedDetailsPanel)
        channelModeSpinner = findViewById(R.id.channelModeSpinner)
        autoChannelButton = findViewById(R.id.autoChannelButton)
        monoChannelButton = findViewById(R.id.monoChannelButton)
        stereoChannelButton = findViewById(R.id.stereoChannelButton)
        formatProbeStatus = findViewById(R.id.formatProbeStatus)
        gainSeekBar = findViewById(R.id.gainSeekBar)
        gainValueLabel = findViewById(R.id.gainValueLabel)
        noiseReductionSwitch = findViewById(R.id.noiseReductionSwitch)
        noiseReductionReason = findViewById(R.id.noiseReductionReason)
        settingsLockReason = findViewById(R.id.settingsLockReason)
        djiHardwareStatus = findViewById(R.id.djiHardwareStatus)
    }

    /**
     * Reads the current configuration once and converts horizontal rows into vertical stacks where
     * the layout policy asks for it, then compacts the dock and the record button in landscape. It
     * only changes views, never restores them, so it relies on the inflated layout being in its
     * horizontal form when it runs.
     */
    private fun configureResponsiveFixedControls() {
        val configuration = resources.configuration
        // The policy decision depends on both width in dp and font scale, so large text on a wide
        // screen can still trigger stacking.
        val layout = ProductLayoutPolicy.resolve(configuration.screenWidthDp, configuration.fontScale)
        // The four home actions sit in two rows of two, and each row is turned into a column
        // separately.
        if (layout.stackHomeActions) {
            stackActionRow(
                rowId = R.id.homeActionFirstRow,
                startId = R.id.homeRecordAction,
                endId = R.id.homeUploadAction,
            )
            stackActionRow(
                rowId = R.id.homeActionSecondRow,
                startId = R.id.homeDictionaryAction,
                endId = R.id.homeNotesAction,
            )
        }

        // The status, timer and speaker separation labels are turned from one line into a centred
        // column.
        if (layout.stackLiveHeader) {
            val header = findViewById<LinearLayout>(R.id.liveHeaderRow)
            header.orientation = LinearLayout.VERTICAL
            header.gravity = android.view.Gravity.CENTER_HORIZONTAL
            listOf(
                findViewById<TextView>(R.id.liveRecordingStatus),
                timerLabel,
                findViewById<TextView>(R.id.speakerSeparationLabel),
            ).forEachIndexed { index, view ->
                val params = view.layoutParams as LinearLayout.LayoutParams
                // Full width with weight cleared, so in the vertical row each label takes its own
                // line instead of sharing width by weight.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.weight = 0f
                params.marginStart = 0
                params.marginEnd = 0
                // Only the first label sits flush at the top. The others get 6 dp of spacing, for
                // example 6 * 2.625 = 15.75, truncated to 15 px.
                params.topMargin = if (index == 0) 0 else dp(6)
                view.layoutParams = params
                view.gravity = android.view.Gravity.CENTER
            }
        }

        // The translation and insights panels go from side by side to one above the other.
        if (layout.stackLiveAssistantPanels) {
            val panels = findViewById<LinearLayout>(R.id.liveAssistantPanels)
            val translation = findViewById<View>(R.id.liveTranslationPanel)
            val divider = findViewById<View>(R.id.liveAssistantDivider)
            val insights = findViewById<View>(R.id.liveInsightsPanel)
            // Both panels drop their weight and inner side margin, because a vertical LinearLayout
            // would otherwise split its height by those weights.
            panels.orientation = LinearLayout.VERTICAL
            translation.layoutParams = (translation.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                weight = 0f
                marginEnd = 0
            }
            // The divider gets fresh params, full width and 1 dp tall, so it becomes a horizontal
            // rule with 12 dp above and below between the stacked panels.
            divider.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1),
            ).apply {
                topMargin = dp(12)
                bottomMargin = dp(12)
            }
            insights.layoutParams = (insights.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                weight = 0f
                marginStart = 0
            }
        }

        // Landscape keeps the scroll content clear of the dock with an 80 dp bottom padding. That
        // padding becomes part of the base that configureSystemBarInsets snapshots only if this
        // method runs first.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainScroll.setPadding(
                mainScroll.paddingLeft,
                mainScroll.paddingTop,
                mainScroll.paddingRight,
                dp(80),
            )
            // The dock keeps its side padding but loses vertical padding, with a 56 dp minimum
            // height.
            controlDock.minimumHeight = dp(56)
            controlDock.setPadding(controlDock.paddingLeft, 0, controlDock.paddingRight, 0)
            // The record button becomes a 60 dp square raised 28 dp from its container's bottom
            // edge. The cast assumes its parent supplies margin layout params.
            recordButton.layoutParams = (recordButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
                width = dp(60)
                height = dp(60)
                bottomMargin = dp(28)
            }
            recordButton.minimumHeight = dp(60)
            recordButton.setPadding(dp(16), dp(16), dp(16), dp(16))
        }
    }

    /**
     * Turns one two-item row into a column: each item is made full width and weightless, spaced 10
     * dp from the one above, and given a 164 dp minimum height so the stacked tiles stay large.
     */
    private fun stackActionRow(rowId: Int, startId: Int, endId: Int) {
        (findViewById<LinearLayout>(rowId)).orientation = LinearLayout.VERTICAL
        listOf(findViewById<View>(startId), findViewById<View>(endId)).forEachIndexed { index, view ->
            val params = view.layoutParams as LinearLayout.LayoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.weight = 0f
            params.marginStart = 0
            params.marginEnd = 0
            params.topMargin = if (index == 0) 0 else dp(10)
            view.layoutParams = params
            view.minimumHeight = dp(164)
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero. For example, at
     * density 2.625, dp(10) = 26.25 becomes 26.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Keeps content and floating controls clear of system bars, the keyboard and edge gestures.
     * The local vals look up the same ids as the class fields, so this method does not depend on
     * bindViews having run. The WindowInsets.Type queries require API level 30 or higher.
     */
    private fun configureSystemBarInsets() {
        val root = findViewById<View>(R.id.appRoot)
        val scroll = findViewById<View>(R.id.mainScroll)
        val recordButton = findViewById<View>(R.id.recordButton)
        val controlDock = findViewById<View>(R.id.controlDock)
        val activeActions = findViewById<View>(R.id.activeActions)
        val settingsPanel = findViewById<View>(R.id.settingsPanel)
        // Snapshot the base paddings and margins once, so insets are always
        // applied to a fixed base instead of accumulating across passes.
        val baseScroll = intArrayOf(
            scroll.paddingLeft,
            scroll.paddingTop,
            scroll.paddingRight,
            scroll.paddingBottom,
        )
        // The settings panel's own padding is snapshotted too, since it is padded as well as
        // offset by margins.
        val baseSettings = intArrayOf(
            settingsPanel.paddingLeft,
            settingsPanel.paddingTop,
            settingsPanel.paddingRight,
            settingsPanel.paddingBottom,
        )
        // Margin snapshots are taken here, before any inset pass, for the same reason as the
        // paddings: each pass starts again from them.
        val baseRecordMargins = marginSnapshot(recordButton)
        val baseControlDockMargins = marginSnapshot(controlDock)
        val baseActiveMargins = marginSnapshot(activeActions)
        val baseSettingsMargins = marginSnapshot(settingsPanel)
        // The listener runs on every inset dispatch, for example on rotation or when the keyboard
        // opens or closes, and recomputes everything from the snapshots.
        root.setOnApplyWindowInsetsListener { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsets.Type.systemBars())
            val keyboard = windowInsets.getInsets(WindowInsets.Type.ime())
            val gestures = windowInsets.getInsets(WindowInsets.Type.systemGestures())
            val anyMandatoryGesture = windowInsets.getInsets(WindowInsets.Type.mandatorySystemGestures())
            // Bottom space covers whichever is taller, the navigation bar or the keyboard. With a
            // 48 px bar and a 900 px keyboard it is 900; once the keyboard closes it falls back to
            // 48.
            val bottomInset = maxOf(systemBars.bottom, keyboard.bottom)
            // Side insets add a 28 px gutter, passed as raw pixels without dp, plus any gesture
            // area that reaches beyond the system bar on that side.
            val edgeInset = mandatoryGestureAwareEdgeInset(
                base = 28,
                shellSystemInset = systemBars.left,
                gestureInset = gestures.left,
                mandatoryGestureInset = anyMandatoryGesture.left,
            )
            // Left and right are computed separately because gesture and bar insets can differ per
            // side, for example in landscape with a side navigation bar.
            val leftInset = edgeInset
            val rightInset = mandatoryGestureAwareEdgeInset(
                base = 28,
                shellSystemInset = systemBars.right,
                gestureInset = gestures.right,
                mandatoryGestureInset = anyMandatoryGesture.right,
            )
            // The scroll keeps its base top padding, so only sides and bottom react to insets.
            scroll.setPadding(
                baseScroll[0] + leftInset,
                baseScroll[1],
                baseScroll[2] + rightInset,
                baseScroll[3] + bottomInset,
            )
            // The record button receives all four inset sets and the margin snapshot, so its
            // placement tracks gestures and the keyboard as well as the bars.
            recordButton.withSystemGesturePadding(systemBars, keyboard, gestures, anyMandatoryGesture)
            recordButton.updateMarginSnapshot(
                baseRecordMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            // The dock, the active action row and the settings panel are all offset by the same
            // side and bottom insets, so they stay aligned with one another.
            controlDock.updateMarginSnapshot(
                baseControlDockMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            activeActions.updateMarginSnapshot(
                baseActiveMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            settingsPanel.updateMarginSnapshot(
                baseSettingsMargins,
                left = leftInset,
                right = rightInset,
                bottom = bottomInset,
            )
            // Only the settings panel adds the top system bar inset, keeping its header below the
            // status bar. The scroll's top stays unchanged.
            settingsPanel.setPadding(
                baseSettings[0] + leftInset,
                baseSettings[1] + systemBars.top,
                baseSettings[2] + rightInset,
                baseSettings[3] + bottomInset,
            )
            // The insets are returned unchanged rather than consumed.
            windowInsets
        }
        // Asks for an inset pass right away, so the listener runs even if insets were already
        // dispatched before it was set.
        root.requestApplyInsets()
    }
}

/** Base gutter plus how far the gesture or mandatory gesture inset reaches past the system bar inset. */
private fun mandatoryGestureAwareEdgeInset(
    base: Int,
    shellSystemInset: Int,
    gestureInset: Int,
    mandatoryGestureInset: Int,
): Int {
    // Only the part of the gesture area that extends past the system bar counts. A gesture inset
    // smaller than the bar gives 0 rather than a negative value.
    val gestureOverlap = (gestureInset - shellSystemInset).coerceAtLeast(0)
    val mandatoryOverlap = (mandatoryGestureInset - shellSystemInset).coerceAtLeast(0)
    // For example, a bar of 0, a gesture inset of 48 and a mandatory gesture inset of 0 give 28 +
    // max(48, 0) = 76. With a bar of 60 and a gesture inset of 48, the result stays at 28.
    return base + maxOf(gestureOverlap, mandatoryOverlap)
}
