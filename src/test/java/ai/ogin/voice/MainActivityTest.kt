package ai.ogin.voice

import ai.ogin.voice.account.AccountActivity
import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CaptureChannelMode
import ai.ogin.voice.capture.CaptureSettingsStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.RecordingForegroundService
import ai.ogin.voice.dictionary.DictionaryActivity
import ai.ogin.voice.history.MeetingDetailActivity
import ai.ogin.voice.history.MeetingHistoryActivity
import ai.ogin.voice.interpretation.VoiceInterpretationPreferences
import ai.ogin.voice.interpretation.VoiceInterpretationPreferencesStore
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantPreferencesStore
import ai.ogin.voice.liveinsights.LiveTranslationViewMode
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioStateStore
import ai.ogin.voice.onlineaudio.OnlineMeetingAudioTest
import ai.ogin.voice.onlineaudio.SafAudioOnlyImporter
import ai.ogin.voice.onlineaudio.PlaybackImportStatus
import ai.ogin.voice.onlineaudio.PlaybackLiveStatus
import ai.ogin.voice.stubs.StandInMicrophone
import ai.ogin.voice.transcription.MobileTranscriptStore
import android.icu.util.ULocale
import android.provider.Settings
import android.view.translation.TranslationCapability
import android.view.translation.TranslationManager
import android.view.translation.TranslationSpec
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTranslationManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AtomicCaptureStore(app)
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private var service: ServiceController<RecordingForegroundService>? = null
    private var startId = 0
    /** Every command the screen sent to the recording service, in order. */
    private val commands = ArrayList<String>()

    private fun open(permission: Boolean = true) {
        StandInMicrophone.install(app)
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUi { (view(R.id.inputSpinner) as Spinner).adapter != null }
    }

    @After
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        service?.destroy()
    }

    /** Runs the service commands the screen started, the main looper and the service's threads, until [done]. */
    private fun awaitUi(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                commands += intent.action!!
                val running = service ?: Robolectric.buildService(RecordingForegroundService::class.java, intent).create().also { service = it }
                running.withIntent(intent).startCommand(0, ++startId)
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) {
                "the screen did not settle: ${phase()} / ${text(R.id.stateLabel)} / ${text(R.id.statusDetail)} / ${text(R.id.errorMessage)}" +
                    " / ${text(R.id.timerLabel)} / ${text(R.id.liveStatusLabel)} / ${text(R.id.liveTranscriptPreview)} / ${text(R.id.handoffStatus)} / ${text(R.id.transcriptPreview)}"
            }
            Thread.sleep(20)
        }
    }

    private fun view(id: Int): View = activity.findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun shown(id: Int) = view(id).isShown
    private fun click(id: Int) = assertTrue(view(id).performClick())
    private fun current(): CaptureSnapshot? = store.loadCurrent()
    private fun phase() = current()?.phase

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun dialogMessage() = shadowOf(dialog()).message.toString()
    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /** The next activity the screen started, past the platform's permission request. */
    private fun started(): Intent = generateSequence { shadowOf(activity).nextStartedActivity }
        .first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    private fun startRecording() {
        click(R.id.recordButton)
        awaitUi { phase() == CapturePhase.RECORDING && text(R.id.stateLabel) == "録音しています" }
    }

    private fun recordToCompletion() {
        startRecording()
        awaitUi { (current()?.totalPcmBytes ?: 0) > 0 }
        click(R.id.stopButton)
        confirm()
        awaitUi { phase() == CapturePhase.COMPLETE && shown(R.id.afterMeetingContainer) }
    }

    /** Answers each live recognizer the service opens for its batches of recorded speech with [line], until it shows. */
    private fun speak(line: String) {
        val asked = HashSet<SpeechRecognizer>()
        val answered = HashSet<SpeechRecognizer>()
        awaitUi {
            ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { latest ->
                val recognizer = shadowOf(latest)
                if (recognizer.lastRecognizerIntent != null && answered.add(latest)) {
                    recognizer.triggerOnResults(Bundle().apply {
                        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(line))
                    })
                } else if (recognizer.lastRecognizerIntent == null && asked.add(latest)) {
                    runCatching { recognizer.triggerSupportResult(RecognitionSupport.Builder().build()) }
                }
            }
            shown(R.id.liveTranscriptList)
        }
    }

    @Test
    fun picksTheInputAndProbesItBeforeRecording() {
        open()
        assertEquals("本体マイク", (view(R.id.inputSpinner) as Spinner).selectedItem)
        assertTrue(text(R.id.deviceDetail).startsWith("端末名: Stand-in microphone（本体マイク）"))
        assertEquals("本体マイク 選択済み", text(R.id.connectionSummary))
        startRecording()
        assertTrue(text(R.id.formatProbeStatus).startsWith("要求: 自動（推奨） / 実効: 1ch・16000 Hz"))
        assertEquals(listOf(RecordingForegroundService.ACTION_START_RECORDING), commands)
        assertEquals("録音中｜本体マイク", text(R.id.connectionSummary))
        // A running capture owns its settings: they are locked until it ends.
        assertEquals(View.VISIBLE, view(R.id.settingsLockReason).visibility)
        assertFalse(view(R.id.monoChannelButton).isEnabled)
    }

    @Test
    fun recordsPausesResumesMutesAndStopsWithLevelsAndTimer() {
        open()
        startRecording()
        assertTrue(shown(R.id.levelPanel) && shown(R.id.stopButton))
        awaitUi { view(R.id.levelPanel).contentDescription?.startsWith("入力メーター、左0 パーセント") == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        awaitUi { text(R.id.timerLabel) >= "00:00:04" }

        click(R.id.softwareMuteButton)
        awaitUi { current()!!.softwareMuteEnabled && text(R.id.softwareMuteButton) == "アプリ内ミュートを解除" }
        assertEquals("ミュートして録音中", text(R.id.stateLabel))

        click(R.id.pauseResumeButton)
        awaitUi { phase() == CapturePhase.PAUSED && text(R.id.pauseResumeButton) == "会話を再開" }
        assertFalse(shown(R.id.levelPanel))
        click(R.id.pauseResumeButton)
        awaitUi { phase() == CapturePhase.RECORDING && text(R.id.pauseResumeButton) == "一時停止" }

        click(R.id.stopButton)
        assertEquals("音声を確定し、ローカルAIで文字起こしできる状態にします。", dialogMessage())
        confirm()
        awaitUi { phase() == CapturePhase.COMPLETE && shown(R.id.afterMeetingContainer) }
        assertFalse(shown(R.id.activeActions))
        assertTrue(current()!!.totalPcmBytes > 0)
        assertEquals(
            listOf("START_RECORDING", "TOGGLE_SOFTWARE_MUTE", "PAUSE_RECORDING", "RESUME_RECORDING", "STOP_RECORDING"),
            commands.map { it.removePrefix("ai.ogin.voice.action.") },
        )
    }

    @Test
    fun refusesToStartWithoutTheMicrophonePermission() {
        open(permission = false)
        assertEquals("マイクを許可して始める", view(R.id.recordButton).contentDescription)
        assertEquals("マイクの許可が必要です。音声は端末内だけに保存します。", text(R.id.permissionStatus))
        click(R.id.recordButton)
        awaitUi { true }
        assertTrue(shown(R.id.settingsPanel))
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(commands.isEmpty())
        assertNull(current())
    }

    @Test
    fun stoppingWithNothingRecordingChangesNothing() {
        open()
        assertFalse(shown(R.id.stopButton))
        click(R.id.stopButton)
        confirm()
        awaitUi { RecordingForegroundService.ACTION_STOP_RECORDING in commands }
        awaitUi { true }
        assertNull(current())
        assertTrue(shown(R.id.beforeMeetingContainer))
        // The live actions menu opens only while recording or paused.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        click(R.id.moreActionsButton)
        assertTrue(before === ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun checksTheStereoChannelsOfTheSelectedInput() {
        open()
        click(R.id.settingsToggleButton)
        assertTrue(shown(R.id.settingsPanel))
        // The stand-in microphone delivers 20 ms of silence a read, in step with the host's clock.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20))
                return minOf(size, 640)
            }
        })
        click(R.id.channelCheckButton)
        assertEquals("送信機2台の左右を確認", shadowOf(dialog()).title)
        awaitUi { shadowOf(dialog()).title == "確認結果" }
        assertTrue(dialogMessage().startsWith("現在の経路は1チャンネルで、左右分離を確認できませんでした。"))
        assertTrue(commands.isEmpty())
    }

    @Test
    fun savesTheCaptureSettingsChosenOnScreen() {
        open()
        click(R.id.settingsToggleButton)
        click(R.id.monoChannelButton)
        awaitUi { CaptureSettingsStore(app).loadCapture(false).channelMode == CaptureChannelMode.MONO }
        assertEquals("モノラル。選択中", view(R.id.monoChannelButton).contentDescription)
        val gain = view(R.id.gainSeekBar) as SeekBar
        gain.progress = 20
        shadowOf(gain).onSeekBarChangeListener.onProgressChanged(gain, 20, true)
        assertEquals(8, CaptureSettingsStore(app).loadCapture(false).digitalGainDb)
        assertEquals("+8 dB・クリップ保護あり", text(R.id.gainValueLabel))
        // The host offers no noise suppressor, so the switch stays off and says why.
        assertFalse(view(R.id.noiseReductionSwitch).isEnabled)
        assertEquals("この端末では端末側ノイズ低減を利用できません", text(R.id.noiseReductionReason))
        startRecording()
        assertEquals(1, current()!!.channelCount)
        assertEquals(8, current()!!.digitalGainDb)
    }

    @Test
    fun recoversARecordingWhoseProcessDied() {
        open()
        startRecording()
        awaitUi { (current()?.totalPcmBytes ?: 0) > 0 }
        click(R.id.pauseResumeButton)
        awaitUi { phase() == CapturePhase.PAUSED }
        // The process dies while recording: the stored state still says RECORDING, with no heartbeat since.
        controller.pause().stop().destroy()
        service!!.destroy()
        service = null
        store.update { it.copy(version = it.version + 1, phase = CapturePhase.RECORDING, heartbeatEpochMs = 1) }

        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUi { phase() == CapturePhase.RECOVERY_NEEDED && shown(R.id.recoveryMeetingContainer) && view(R.id.recoverButton).isEnabled }
        assertTrue(text(R.id.errorMessage), text(R.id.errorMessage).startsWith("前回の録音が完了していません"))
        click(R.id.recoverButton)
        awaitUi { phase() == CapturePhase.RECORDING && shown(R.id.duringMeetingContainer) }
        assertEquals("RECOVER_RECORDING", commands.last().removePrefix("ai.ogin.voice.action."))
    }

    @Test
    fun showsLiveCaptionsAndInsightsWithTheirEvidence() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        open()
        startRecording()
        speak("決定: 次回の会議は火曜日に開きます")
        val card = (view(R.id.liveTranscriptList) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
        assertEquals("決定: 次回の会議は火曜日に開きます", (card.getChildAt(1) as TextView).text.toString())
        awaitUi { text(R.id.liveInsightsPreview).contains("\n根拠 ［") }
        val preview = (view(R.id.liveInsightsPreview) as TextView).text as Spanned
        val evidence = preview.getSpans(0, preview.length, ClickableSpan::class.java).single()
        evidence.onClick(view(R.id.liveInsightsPreview))
        assertEquals("決定: 次回の会議は火曜日に開きます", dialogMessage())
    }

    @Test
    fun switchesAndPausesTheLiveTranslation() {
        LiveAssistantPreferencesStore(app).save(LiveAssistantPreferences(targetLanguageTag = "en"))
        listTranslation("ja", "en")
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        open()
        assertEquals("English", (view(R.id.translationLanguageSpinner) as Spinner).selectedItem)
        startRecording()
        assertFalse(view(R.id.translationPauseButton).isEnabled)
        speak("要点: 見積もりは来週までに出します")
        awaitUi { view(R.id.translationPauseButton).isEnabled }
        click(R.id.translationOnlyButton)
        assertEquals(LiveTranslationViewMode.TRANSLATION_ONLY, LiveAssistantPreferencesStore(app).load().viewMode)
        assertEquals("翻訳のみ。選択中", view(R.id.translationOnlyButton).contentDescription)
        assertEquals("原文と翻訳。選択", view(R.id.sourceAndTranslationButton).contentDescription)
        click(R.id.translationPauseButton)
        assertTrue(LiveAssistantPreferencesStore(app).load().translationPaused)
        assertEquals("再開", text(R.id.translationPauseButton))
        click(R.id.translationPauseButton)
        assertFalse(LiveAssistantPreferencesStore(app).load().translationPaused)
        assertEquals("一時停止", text(R.id.translationPauseButton))
    }

    /** The platform lists an on-device translation from [source] to [target]. */
    private fun listTranslation(source: String, target: String) {
        fun spec(tag: String) = TranslationSpec(ULocale.forLanguageTag(tag), TranslationSpec.DATA_FORMAT_TEXT)
        Shadow.extract<ShadowTranslationManager>(app.getSystemService(TranslationManager::class.java)).setOnDeviceTranslationCapabilities(
            TranslationSpec.DATA_FORMAT_TEXT,
            TranslationSpec.DATA_FORMAT_TEXT,
            setOf(TranslationCapability(TranslationCapability.STATE_ON_DEVICE, spec(source), spec(target), false, 0)),
        )
    }

    @Test
    fun copiesAndSpeaksTheTranslationThatThePlatformGave() {
        LiveAssistantPreferencesStore(app).save(LiveAssistantPreferences(targetLanguageTag = "en"))
        VoiceInterpretationPreferencesStore(app).save(VoiceInterpretationPreferences(enabled = true, speakerPlaybackAllowed = true))
        listTranslation("ja", "en")
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.ENGLISH)
        ShadowTextToSpeech.addVoice(android.speech.tts.Voice("en-us-x-local", java.util.Locale.US, android.speech.tts.Voice.QUALITY_NORMAL, android.speech.tts.Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        open()
        startRecording()
        assertFalse(view(R.id.translationCopyButton).isEnabled)
        speak("見積もりは来週までに出します")
        // The stand-in translator marks the caption with the target language.
        awaitUi { view(R.id.translationCopyButton).isEnabled }
        assertTrue(text(R.id.liveTranslationPreview).endsWith("\n[en] 見積もりは来週までに出します"))
        click(R.id.translationCopyButton)
        val clip = app.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertTrue(Regex("［\\d\\d:\\d\\d］\\[en] 見積もりは来週までに出します").matches(clip.getItemAt(0).text))
        assertEquals("表示中のライブ翻訳をコピーしました。録音は継続しています。", text(R.id.translationStatusLabel))
        // Voice interpretation hands the same translation to the platform's text to speech once its engine is ready.
        awaitUi { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        awaitUi { "[en] 見積もりは来週までに出します" in shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList }
    }

    @Test
    fun savesTheVoiceInterpretationSettings() {
        open()
        (view(R.id.voiceInterpretationEnabledSwitch) as android.widget.Switch).isChecked = true
        assertTrue(VoiceInterpretationPreferencesStore(app).load().enabled)
        assertEquals("音声通訳を一時停止", text(R.id.voiceInterpretationPauseButton))
        click(R.id.voiceInterpretationPauseButton)
        assertTrue(VoiceInterpretationPreferencesStore(app).load().paused)
        (view(R.id.voiceInterpretationSpeakerSwitch) as android.widget.Switch).isChecked = true
        assertFalse(VoiceInterpretationPreferencesStore(app).load().speakerPlaybackAllowed)
        confirm()
        assertTrue(VoiceInterpretationPreferencesStore(app).load().speakerPlaybackAllowed)
    }

    @Test
    fun capturesOnlineMeetingAudioWithConsentUntilStopped() {
        open()
        startRecording()
        assertTrue(view(R.id.onlineMeetingAudioConsentButton).isEnabled)
        click(R.id.onlineMeetingAudioConsentButton)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        awaitUi { text(R.id.onlineMeetingAudioStatusLabel).startsWith("取得可能な端末再生音声を別レーンへ保存中です") }
        assertTrue(view(R.id.onlineMeetingAudioStopButton).isEnabled)
        assertFalse(view(R.id.onlineMeetingAudioConsentButton).isEnabled)
        click(R.id.onlineMeetingAudioStopButton)
        awaitUi { text(R.id.onlineMeetingAudioStatusLabel) == "端末再生音声の取得を停止しました。保存済みの別レーンは保持しています。" }
        assertEquals("Androidの同意画面をもう一度開く", text(R.id.onlineMeetingAudioConsentButton))
        assertEquals(CapturePhase.RECORDING, phase())
    }

    @Test
    fun refusesOnlineMeetingAudioWithoutConsentOrADocument() {
        open()
        click(R.id.onlineMeetingAudioConsentButton)
        assertEquals("通常のマイク録音中だけ、端末再生音声の取得同意を開始できます。", text(R.id.onlineMeetingAudioStatusLabel))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        startRecording()
        click(R.id.onlineMeetingAudioConsentButton)
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        awaitUi {
            OnlineMeetingAudioStateStore(app).load(current()!!.sessionId)?.liveStatus == PlaybackLiveStatus.CONSENT_DENIED &&
                text(R.id.onlineMeetingAudioStatusLabel) == "Androidの同意がないため端末再生音声は取得していません。"
        }
        click(R.id.onlineMeetingAudioImportButton)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // A picked file that is not a content document is refused on screen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.parse("file:///sdcard/a.m4a")))
        assertEquals("選択結果を安全に引き継げなかったため、音声は取り込んでいません。マイク録音は継続します。", text(R.id.onlineMeetingAudioStatusLabel))
        assertFalse("IMPORT_ONLINE_MEETING_AUDIO" in commands.map { it.removePrefix("ai.ogin.voice.action.") })
        // A picked document without audio reaches the service and is refused there.
        java.io.File(app.cacheDir, "slides.mp4").writeBytes(ByteArray(4_096) { it.toByte() })
        pickForImport("slides.mp4")
        awaitUi { text(R.id.onlineMeetingAudioStatusLabel).endsWith("選択したメディアに対応可能な音声トラックがありませんでした。") }
        assertEquals(emptyList<String>(), java.io.File(OnlineMeetingAudioStateStore(app).sessionDirectory(current()!!.sessionId), SafAudioOnlyImporter.DIRECTORY_NAME).list()!!.toList())
    }

    /** Picks [name] from the cache directory through the screen's document picker, as the picker's provider serves it. */
    private fun pickForImport(name: String) {
        Robolectric.buildContentProvider(OnlineMeetingAudioTest.PickedMediaProvider::class.java).create(OnlineMeetingAudioTest.PickedMediaProvider.AUTHORITY)
        click(R.id.onlineMeetingAudioImportButton)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val document = android.net.Uri.parse("content://${OnlineMeetingAudioTest.PickedMediaProvider.AUTHORITY}/$name")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    @Test
    fun importsTheAudioOfAPickedWaveFile() {
        open()
        startRecording()
        // One second of 16-bit mono PCM at 16 kHz in a RIFF/WAVE file.
        val pcm = ByteBuffer.allocate(32_000).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(16_000) { putShort((it % 200 * 100).toShort()) } }.array()
        val wave = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).array()
        java.io.File(app.cacheDir, "meeting.wav").writeBytes(wave + pcm)
        pickForImport("meeting.wav")
        val sessionId = current()!!.sessionId
        awaitUi { OnlineMeetingAudioStateStore(app).load(sessionId)?.importStatus == PlaybackImportStatus.IMPORTED }
        assertEquals("IMPORT_ONLINE_MEETING_AUDIO", commands.last().removePrefix("ai.ogin.voice.action."))
        val artifact = OnlineMeetingAudioStateStore(app).load(sessionId)!!.importedArtifact!!
        val folder = java.io.File(OnlineMeetingAudioStateStore(app).sessionDirectory(sessionId), SafAudioOnlyImporter.DIRECTORY_NAME)
        assertEquals(setOf(artifact.fileName, "${artifact.fileName}.provenance.json"), folder.list()!!.toSet())
        // Every sample reached the imported file, behind its header.
        assertEquals(44L + pcm.size, artifact.byteCount)
        assertTrue(java.io.File(folder, artifact.fileName).readBytes().copyOfRange(44, 44 + pcm.size).contentEquals(pcm))
        awaitUi { text(R.id.onlineMeetingAudioStatusLabel).endsWith("選択メディアの音声だけを取り込みました（${artifact.byteCount}バイト）。") }
    }

    @Test
    fun stopsSafelyWhenTheStoredStateCannotBeRead() {
        val sessionId = store.createNew().sessionId
        java.io.File(store.sessionDirectory(sessionId), "session.json").writeText("{}")
        open()
        assertEquals("安全停止", text(R.id.meetingStageLabel))
        assertEquals("会話データを確認できません", text(R.id.stateLabel))
        assertFalse(shown(R.id.recordButton))
        assertFalse(view(R.id.inputSpinner).isEnabled)
        click(R.id.homeRecordAction)
        awaitUi { true }
        assertTrue(commands.isEmpty())
    }

    @Test
    fun sharesTheVerifiedHandoffPackage() {
        open()
        recordToCompletion()
        assertTrue(shown(R.id.shareButton))
        click(R.id.shareButton)
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", send.type)
        assertEquals("content", (send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))!!.scheme)
    }

    @Test
    fun makesTheFinalResultFromTheTranscriptAfterTheMeeting() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        open()
        recordToCompletion()
        MobileTranscriptStore(store).save(current()!!, "決定: 次回の会議は火曜日に開きます。")
        controller.pause().resume()
        awaitUi { text(R.id.handoffStatus).startsWith("端末内で議事録・要約・決定事項・ToDoを作成しました") }
        assertEquals("決定: 次回の会議は火曜日に開きます。", text(R.id.transcriptPreview))
    }

    @Test
    fun promptsForThePermissionAndTheNotificationSettings() {
        open(permission = false)
        click(R.id.permissionButton)
        shadowOf(activity).lastRequestedPermission.let { request ->
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        }
        assertEquals("マイクを許可してください", shadowOf(dialog()).title)
        confirm()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
        click(R.id.notificationButton)
        val notifications = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.action)
        assertEquals("ai.ogin.voice", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun opensHistoryTheCurrentMeetingTheDictionaryAndTheAccount() {
        open()
        click(R.id.homeNotesAction)
        assertEquals(MeetingHistoryActivity::class.java.name, started().component!!.className)
        click(R.id.homeDictionaryAction)
        assertEquals(DictionaryActivity::class.java.name, started().component!!.className)
        click(R.id.accountButton)
        assertEquals(AccountActivity::class.java.name, started().component!!.className)
        recordToCompletion()
        click(R.id.openCurrentMeetingButton)
        val detail = started()
        assertEquals(MeetingDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(current()!!.meetingId, detail.getStringExtra(MeetingHistoryActivity.EXTRA_MEETING_ID))
    }
}
