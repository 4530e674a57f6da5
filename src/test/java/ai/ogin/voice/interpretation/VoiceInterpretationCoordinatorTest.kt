package ai.ogin.voice.interpretation

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.liveinsights.LiveAssistantPreferences
import ai.ogin.voice.liveinsights.LiveAssistantSnapshot
import ai.ogin.voice.liveinsights.LiveAssistantSourceSegment
import ai.ogin.voice.liveinsights.LiveAssistantText
import ai.ogin.voice.liveinsights.LiveEvidenceReference
import ai.ogin.voice.liveinsights.LiveInsightProviderKind
import ai.ogin.voice.liveinsights.LiveInsightStatus
import ai.ogin.voice.liveinsights.LiveSourceStability
import ai.ogin.voice.liveinsights.LiveTranslation
import ai.ogin.voice.liveinsights.LiveTranslationStatus
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceInterpretationCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var sessionId: String

    @Before
    fun setUp() {
        sessionId = AtomicCaptureStore(context).createNew().sessionId
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH)
        ShadowTextToSpeech.addVoice(Voice("en-us-x-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
    }

    @Test
    fun speaksANewTranslationOnceAndNotAgainAfterARestart() {
        VoiceInterpretationPreferencesStore(context).save(VoiceInterpretationPreferences(enabled = true, speakerPlaybackAllowed = true))
        val assistant = assistant("Let's start the meeting.")

        val (first, firstStates) = startedCoordinator(assistant)
        pumpUntil { firstStates.any { it.lastSpokenUtteranceId != null } }
        first.close()
        assertEquals(listOf("Let's start the meeting."), spokenTexts())
        assertEquals(VoiceOutputRoute.SPEAKER, firstStates.last().outputRoute)
        assertTrue(firstStates.last().echoWarning)

        val (restarted, restartedStates) = startedCoordinator(assistant)
        pumpUntil { restartedStates.any { it.status == VoiceInterpretationStatus.WAITING_FOR_TRANSLATION } }
        restarted.close()
        assertEquals(emptyList<String>(), spokenTexts())
    }

    @Test
    fun withoutHeadphonesOrSpeakerConsentNothingIsSpoken() {
        VoiceInterpretationPreferencesStore(context).save(VoiceInterpretationPreferences(enabled = true))
        val (coordinator, states) = startedCoordinator(assistant("Hello"))
        pumpUntil { states.any { it.status == VoiceInterpretationStatus.WAITING_FOR_HEADPHONES } }
        coordinator.close()
        assertEquals(emptyList<String>(), spokenTexts())
        assertEquals("headphones_required", states.last().reasonCode)
        assertEquals(1, states.last().queuedCount)
    }

    private fun startedCoordinator(assistant: LiveAssistantSnapshot): Pair<VoiceInterpretationCoordinator, List<VoiceInterpretationSnapshot>> {
        val states = CopyOnWriteArrayList<VoiceInterpretationSnapshot>()
        val coordinator = VoiceInterpretationCoordinator(context, onStateChanged = { states += it })
        assertTrue(coordinator.tryOffer(assistant))
        pumpUntil { states.any { it.status == VoiceInterpretationStatus.INITIALIZING } }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return coordinator to states
    }

    private fun spokenTexts(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    private fun assistant(translatedText: String): LiveAssistantSnapshot {
        val text = "会議を始めましょう。"
        val source = LiveAssistantSourceSegment(sessionId, 1, "android-live-segment-1", 1, 0, 4_000_000, text, LiveAssistantText.sha256(text), LiveSourceStability.STABLE)
        val translation = LiveTranslation("translation-1", sessionId, 1, LiveEvidenceReference.fromStableSource(source), "en", translatedText)
        return LiveAssistantSnapshot(
            sessionId, 3, 1, true, 2, LiveTranslationStatus.LIVE, LiveInsightProviderKind.NONE, 0,
            LiveInsightStatus.NOT_CONFIGURED, LiveAssistantPreferences(targetLanguageTag = "en"), listOf(translation), emptyList(),
        )
    }

    private fun pumpUntil(condition: () -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("condition not reached")
    }
}
