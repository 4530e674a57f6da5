/*
 * Robolectric tests of VoiceInterpretationCoordinator, which speaks the translations in live
 * assistant snapshots through Android TextToSpeech. Each test saves preferences, then calls
 * startedCoordinator: it offers a snapshot, waits for the first expected status and completes the
 * TTS setup by hand. pumpUntil then drains the main looper until the recorded states meet a
 * condition, and spokenTexts reads what the most recent TTS instance was given. Together the tests
 * cover speaking once and not again after a restart, silence without headphones or speaker
 * consent, no replay after a pause, and a newer revision of a segment replacing the queued one.
 */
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
        // Each test gets a new capture session, and every snapshot built by assistant uses its id.
        sessionId = AtomicCaptureStore(context).createNew().sessionId
        // Registers English and a local en-US voice in the TTS shadow, because the target language
        // of the snapshots is "en".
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
        // No second coordinator exists yet, so the last TTS instance is still the first
        // coordinator's.
        assertEquals(listOf("Let's start the meeting."), spokenTexts())
        // With speakerPlaybackAllowed set, the route ends as SPEAKER and the echo warning is
        // raised.
        assertEquals(VoiceOutputRoute.SPEAKER, firstStates.last().outputRoute)
        assertTrue(firstStates.last().echoWarning)

        // The restarted coordinator creates a new TTS instance, so spokenTexts now reads that one.
        // Its empty list shows that the same translation was not spoken a second time.
        val (restarted, restartedStates) = startedCoordinator(assistant)
        pumpUntil { restartedStates.any { it.status == VoiceInterpretationStatus.WAITING_FOR_TRANSLATION } }
        restarted.close()
        assertEquals(emptyList<String>(), spokenTexts())
    }

    @Test
    fun withoutHeadphonesOrSpeakerConsentNothingIsSpoken() {
        // Only enabled is set, so speakerPlaybackAllowed keeps its default.
        VoiceInterpretationPreferencesStore(context).save(VoiceInterpretationPreferences(enabled = true))
        val (coordinator, states) = startedCoordinator(assistant("Hello"))
        pumpUntil { states.any { it.status == VoiceInterpretationStatus.WAITING_FOR_HEADPHONES } }
        coordinator.close()
        assertEquals(emptyList<String>(), spokenTexts())
        assertEquals("headphones_required", states.last().reasonCode)
        // The utterance is kept in the queue (count 1) rather than dropped while it waits for
        // headphones.
        assertEquals(1, states.last().queuedCount)
    }

    @Test
    fun translationsThatArriveWhilePausedAreNotReplayedOnResume() {
        val preferences = VoiceInterpretationPreferencesStore(context)
        preferences.save(VoiceInterpretationPreferences(enabled = true, paused = true, speakerPlaybackAllowed = true))
        // Saved as paused, so the coordinator's first status is PAUSED rather than INITIALIZING.
        val (coordinator, states) = startedCoordinator(assistant("Hello"), VoiceInterpretationStatus.PAUSED)
        // One PAUSED state was already seen before TTS was set up; waiting for a second lets the
        // coordinator handle the snapshot while still paused.
        pumpUntil { states.count { it.status == VoiceInterpretationStatus.PAUSED } >= 2 }
        // Saving alone does not reach the running coordinator; refreshPreferences reloads the
        // preferences and returns true when it accepts the request.
        preferences.save(VoiceInterpretationPreferences(enabled = true, speakerPlaybackAllowed = true))
        assertTrue(coordinator.refreshPreferences())
        pumpUntil { states.last().status == VoiceInterpretationStatus.WAITING_FOR_TRANSLATION }
        coordinator.close()
        assertEquals(emptyList<String>(), spokenTexts())
    }

    @Test
    fun aNewerRevisionReplacesTheQueuedUtteranceOfItsSegment() {
        val preferences = VoiceInterpretationPreferencesStore(context)
        preferences.save(VoiceInterpretationPreferences(enabled = true))
        val (coordinator, states) = startedCoordinator(assistant("Let's start."))
        pumpUntil { states.any { it.status == VoiceInterpretationStatus.WAITING_FOR_HEADPHONES } }
        // Same segment id, but source revision 2, new text (the Japanese sentence twice) and
        // translation id translation-2.
        assertTrue(coordinator.tryOffer(assistant("Let's start the meeting.", revision = 2)))
        // The first revision is retired and only the second stays queued.
        pumpUntil { states.last().let { it.recentUtteranceIds.size == 1 && it.queuedCount == 1 } }
        // Consent is granted only after the replacement, so only what is still queued can be
        // spoken.
        preferences.save(VoiceInterpretationPreferences(enabled = true, speakerPlaybackAllowed = true))
        assertTrue(coordinator.refreshPreferences())
        pumpUntil { states.any { it.lastSpokenUtteranceId != null } }
        coordinator.close()
        assertEquals(listOf("Let's start the meeting."), spokenTexts())
    }

    @Test
    fun aSnapshotHoldingTwoRevisionsKeepsTheNewerQueuedWhenProcessedAgain() {
        val preferences = VoiceInterpretationPreferencesStore(context)
        preferences.save(VoiceInterpretationPreferences(enabled = true))
        val latest = assistant("Let's start the meeting.", revision = 2)
        // The snapshot has live version 2 and holds the revision-1 translation rebuilt with
        // liveVersion 2 followed by the revision-2 one, so both belong to the same live version
        // and the older one comes first.
        val (coordinator, states) = startedCoordinator(
            latest.copy(translations = assistant("Let's start.", liveVersion = 2).translations + latest.translations),
        )
        pumpUntil { states.any { it.status == VoiceInterpretationStatus.WAITING_FOR_HEADPHONES } }
        preferences.save(VoiceInterpretationPreferences(enabled = true, speakerPlaybackAllowed = true))
        // The refresh processes the same snapshot again, retired first revision included.
        assertTrue(coordinator.refreshPreferences())
        // If the retired revision-1 text had come back into the queue, "Let's start." would appear
        // in spokenTexts.
        pumpUntil { states.any { it.lastSpokenUtteranceId != null } }
        coordinator.close()
        assertEquals(listOf("Let's start the meeting."), spokenTexts())
    }

    private fun startedCoordinator(
        assistant: LiveAssistantSnapshot,
        initialStatus: VoiceInterpretationStatus = VoiceInterpretationStatus.INITIALIZING,
    ): Pair<VoiceInterpretationCoordinator, List<VoiceInterpretationSnapshot>> {
        // A CopyOnWriteArrayList, because the state callback may add entries while the test thread
        // reads them.
        val states = CopyOnWriteArrayList<VoiceInterpretationSnapshot>()
        val coordinator = VoiceInterpretationCoordinator(context, onStateChanged = { states += it })
        // The snapshot is offered before TTS is set up, so the first states are reported while TTS
        // is still pending.
        assertTrue(coordinator.tryOffer(assistant))
        pumpUntil { states.any { it.status == initialStatus } }
        // Completes TTS setup on the latest shadow instance with SUCCESS, and only after the first
        // expected status has been seen.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        return coordinator to states
    }

    private fun spokenTexts(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * Builds a one-translation snapshot in which the segment id stays fixed and the source text,
     * its hash and the translation id follow revision. Example: revision 2 gives the sentence
     * twice, "translation-2" and snapshot version 2 + 2 = 4. The segment spans 0 to 4,000,000 µs.
     */
    private fun assistant(translatedText: String, revision: Long = 1, liveVersion: Long = revision): LiveAssistantSnapshot {
        val text = "会議を始めましょう。".repeat(revision.toInt())
        val source = LiveAssistantSourceSegment(sessionId, liveVersion, "android-live-segment-1", revision, 0, 4_000_000, text, LiveAssistantText.sha256(text), LiveSourceStability.STABLE)
        val translation = LiveTranslation("translation-$revision", sessionId, liveVersion, LiveEvidenceReference.fromStableSource(source), "en", translatedText)
        return LiveAssistantSnapshot(
            sessionId, 2 + liveVersion, liveVersion, true, 2, LiveTranslationStatus.LIVE, LiveInsightProviderKind.NONE, 0,
            LiveInsightStatus.NOT_CONFIGURED, LiveAssistantPreferences(targetLanguageTag = "en"), listOf(translation), emptyList(),
        )
    }

    /**
     * Up to 1,000 rounds of draining the main looper and sleeping 5 ms, about 5 s, before the test
     * fails.
     */
    private fun pumpUntil(condition: () -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("condition not reached")
    }
}
