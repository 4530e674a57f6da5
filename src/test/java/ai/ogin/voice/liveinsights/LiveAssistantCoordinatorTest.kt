/*
 * Robolectric tests of LiveAssistantCoordinator, which turns live transcript snapshots into
 * insights and translations and stores its state through LiveAssistantStateStore. The first test
 * offers mixed segments and checks that only stable decision and action lines become insights.
 * Each insight must keep evidence that points at its segment, that segment's hash and the quoted
 * text, and the presenter must format it. The second test sets up a ja→en on-device translation
 * capability and expects the translation lane to go from CONNECTING to DEGRADED, with the last
 * state persisted. Both tests collect states from the coordinator's callback and pump the main
 * looper until a condition holds.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.mobilecore.LiveAsrQueueSnapshot
import ai.ogin.voice.mobilecore.LiveConnectionState
import ai.ogin.voice.mobilecore.LiveLanguageSignal
import ai.ogin.voice.mobilecore.LiveSegmentStability
import ai.ogin.voice.mobilecore.LiveTranscriptSegment
import ai.ogin.voice.mobilecore.LiveTranscriptSnapshot
import ai.ogin.voice.mobilecore.LiveTranscriptionSessionSnapshot
import android.icu.util.ULocale
import android.os.Looper
import android.view.translation.TranslationCapability
import android.view.translation.TranslationManager
import android.view.translation.TranslationSpec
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTranslationManager

@RunWith(RobolectricTestRunner::class)
class LiveAssistantCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var sessionId: String

    @Before
    fun setUp() {
        // The state store saves under this session, so each test creates a capture session first.
        sessionId = AtomicCaptureStore(context).createNew().sessionId
    }

    @Test
    fun insightsFromStableSegmentsKeepTheirEvidenceLinks() {
        val decision = "決定事項: 新しいリリース日を採用します"
        val action = "アクション項目: 資料を更新する、担当: 佐藤, 期限: 2026-12-20"
        // Segment 1 is a stable decision, 2 a stable question, 3 a decision that is still INTERIM,
        // and 4 an action with a leading "- " bullet.
        val transcript = transcript(
            LiveLanguageSignal.UNKNOWN,
            segment(1, decision, LiveSegmentStability.STABLE),
            segment(2, "次回の会議はいつですか", LiveSegmentStability.STABLE),
            segment(3, "決定: まだ途中の発言", LiveSegmentStability.INTERIM),
            segment(4, "- $action", LiveSegmentStability.STABLE),
        )
        val states = CopyOnWriteArrayList<LiveAssistantSnapshot>()
        val coordinator = LiveAssistantCoordinator(context, onStateChanged = { states += it })
        assertTrue(coordinator.tryOffer(transcript))
        pumpUntil { states.any { it.insightStatus == LiveInsightStatus.LIVE } }
        coordinator.close()

        val stored = requireNotNull(LiveAssistantStateStore(context).load(sessionId))
        // Only segments 1 and 4 yield insights, in segment order; the question and the interim
        // line yield none.
        assertEquals(listOf(LiveInsightType.DECISION, LiveInsightType.ACTION), stored.insights.map { it.type })
        // This test saves no target language, so translation stays NOT_CONFIGURED.
        assertEquals(LiveTranslationStatus.NOT_CONFIGURED, stored.translationStatus)
        val actionInsight = stored.insights[1]
        // Owner and due date are parsed from "担当: 佐藤, 期限: 2026-12-20" within the action text.
        assertEquals("佐藤" to "2026-12-20", actionInsight.owner to actionInsight.dueDate)
        val evidence = actionInsight.evidence.single()
        assertEquals("android-live-segment-4", evidence.sourceSegmentId)
        // The hash covers the whole segment text, bullet included, while the quote on the next
        // line leaves the "- " out.
        assertEquals(LiveAssistantText.sha256("- $action"), evidence.sourceTextSha256)
        assertEquals(action, evidence.quote)
        val presented = LiveAssistantPresenter.present(stored).insights[1]
        assertEquals("担当者: 佐藤", presented.ownerLabel)
        // Segment 4 starts at (4 − 1) × 4,000,000 µs = 12 s, shown as 00:12.
        assertEquals("00:12", presented.evidence.single().timeLabel)
    }

    @Test
    fun aTranslationOutcomeUpdatesTheAssistantSnapshot() {
        LiveAssistantPreferencesStore(context).save(LiveAssistantPreferences(targetLanguageTag = "en"))
        // Makes the shadow TranslationManager report an on-device text capability from Japanese to
        // English.
        Shadow.extract<ShadowTranslationManager>(context.getSystemService(TranslationManager::class.java))
            .setOnDeviceTranslationCapabilities(
                TranslationSpec.DATA_FORMAT_TEXT,
                TranslationSpec.DATA_FORMAT_TEXT,
                setOf(TranslationCapability(TranslationCapability.STATE_ON_DEVICE, spec("ja"), spec("en"), false, 0)),
            )
        val states = CopyOnWriteArrayList<LiveAssistantSnapshot>()
        val coordinator = LiveAssistantCoordinator(context, onStateChanged = { states += it })
        // 4,200 characters: more than the translator takes, so the request is refused at once and not left to its 8 s timeout.
        val long = "決定事項: 新しいリリース日を採用します。".repeat(200)
        // The transcript's language is marked as detected Japanese, so the ja→en capability
        // applies.
        assertTrue(coordinator.tryOffer(transcript(LiveLanguageSignal.detected("ja"), segment(1, long, LiveSegmentStability.STABLE))))
        // Waits for two states: the lane starting up and its outcome.
        pumpUntil { states.size >= 2 }
        coordinator.close()

        assertEquals(LiveTranslationStatus.CONNECTING, states.first().translationStatus)
        val outcome = states.last()
        assertEquals(LiveTranslationStatus.DEGRADED, outcome.translationStatus)
        // The last state sent to the callback is also the one stored.
        assertEquals(outcome, LiveAssistantStateStore(context).load(sessionId))
    }

    private fun spec(tag: String) = TranslationSpec(ULocale.forLanguageTag(tag), TranslationSpec.DATA_FORMAT_TEXT)

    private fun segment(number: Long, text: String, stability: LiveSegmentStability) = LiveTranscriptSegment(
        "android-live-segment-$number", number, 1, (number - 1) * 4_000_000, number * 4_000_000, text, stability, LiveLanguageSignal.UNKNOWN,
    )

    /**
     * The transcript end comes from the last segment, so at least one segment must be passed or
     * last() throws.
     */
    private fun transcript(language: LiveLanguageSignal, vararg segments: LiveTranscriptSegment) = LiveTranscriptionSessionSnapshot(
        sessionId = sessionId,
        state = LiveConnectionState.LIVE,
        version = 1,
        activeConnectionAttemptId = null,
        queue = LiveAsrQueueSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, false, false),
        transcript = LiveTranscriptSnapshot(segments.size.toLong(), 1, segments.last().endMonotonicUs, language, segments.toList(), 0, 0, 0, 0),
        processingDecision = null,
        lastFailure = null,
    )

    /**
     * Up to 2,000 rounds, twice the limit in the other test files, before failing.
     */
    private fun pumpUntil(condition: () -> Boolean) {
        repeat(2_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("condition not reached")
    }
}
