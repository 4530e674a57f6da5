/*
 * Plain tests of LiveAssistantReducer, the function that moves assistant state from one snapshot
 * to the next, with no coordinator or threads. An insight batch must be based on the current
 * insight lane version and must cite segments, with unchanged hashes, from the window passed in
 * with it. A new source version clears insights, and stopping freezes both lanes. The local
 * extractive provider must keep an owner named at the end of a sentence, and preferences must
 * switch the translation lane between PAUSED and CONNECTING.
 */
package ai.ogin.voice.liveinsights

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LiveAssistantReducerTest {
    private val sessionId = "session-" + "1".repeat(32)

    /**
     * A stable revision-1 segment spanning 0–1 s whose hash is computed from its text, so it
     * matches unless a test passes different text under the same id.
     */
    private fun segment(id: String, text: String, liveVersion: Long = 1) = LiveAssistantSourceSegment(
        sessionId, liveVersion, id, 1, 0, 1_000_000, text, LiveAssistantText.sha256(text), LiveSourceStability.STABLE,
    )

    /**
     * The initial state uses the local extractive provider and has begun source version 1.
     */
    private fun started(): LiveAssistantSnapshot = LiveAssistantReducer.beginSourceVersion(
        LiveAssistantReducer.initial(sessionId, insightProviderKind = LiveInsightProviderKind.LOCAL_EXTRACTIVE), 1,
    )

    /**
     * base defaults to the state's current insight lane version; passing an older one makes the
     * batch stale.
     */
    private fun batch(state: LiveAssistantSnapshot, insights: List<LiveInsight>, base: Long = state.insightLaneVersion) =
        LiveInsightProviderBatch(sessionId, state.sourceLiveVersion, base, "local-extractive-v1", LiveInsightStatus.LIVE, insights)

    @Test
    fun insightBatchesAreCheckedAgainstLaneVersionAndSourceWindow() {
        val source = segment("segment-1", "決定事項: 予算案を採用します")
        val state = started()
        val insights = LocalExtractiveInsightProvider().extract(listOf(source))
        val applied = LiveAssistantReducer.applyInsightBatch(state, batch(state, insights), listOf(source))
        assertEquals(insights, applied.insights)
        // Applying a batch raises the insight lane version by exactly one.
        assertEquals(state.insightLaneVersion + 1, applied.insightLaneVersion)
        // A batch built on the lane version before this one is stale.
        assertThrows(IllegalArgumentException::class.java) {
            LiveAssistantReducer.applyInsightBatch(applied, batch(applied, insights, base = state.insightLaneVersion), listOf(source))
        }
        // Evidence must cite a segment of the window handed in with the batch.
        assertThrows(IllegalArgumentException::class.java) {
            LiveAssistantReducer.applyInsightBatch(state, batch(state, insights), listOf(segment("segment-2", "別の発言です")))
        }
        // Evidence whose segment text changed since extraction no longer matches its hash.
        assertThrows(IllegalArgumentException::class.java) {
            LiveAssistantReducer.applyInsightBatch(state, batch(state, insights), listOf(segment("segment-1", "決定事項: 予算案を採用します。修正")))
        }
    }

    @Test
    fun aNewSourceVersionClearsResultsAndStopFreezesBothLanes() {
        val source = segment("segment-1", "アクション: 議事録を共有する")
        val state = started()
        val withInsight = LiveAssistantReducer.applyInsightBatch(state, batch(state, LocalExtractiveInsightProvider().extract(listOf(source))), listOf(source))
        // Beginning source version 2 clears insights and sets the status back to waiting for a
        // transcript.
        val next = LiveAssistantReducer.beginSourceVersion(withInsight, 2)
        assertEquals(emptyList<LiveInsight>(), next.insights)
        assertEquals(LiveInsightStatus.WAITING_FOR_TRANSCRIPT, next.insightStatus)
        // Stopping keeps the insights already found but sets both lanes to STOPPED.
        val stopped = LiveAssistantReducer.stop(withInsight)
        assertEquals(withInsight.insights, stopped.insights)
        assertEquals(LiveTranslationStatus.STOPPED to LiveInsightStatus.STOPPED, stopped.translationStatus to stopped.insightStatus)
        // A new source version after a stop leaves both lanes STOPPED.
        val afterStop = LiveAssistantReducer.beginSourceVersion(stopped, 2)
        assertEquals(LiveTranslationStatus.STOPPED to LiveInsightStatus.STOPPED, afterStop.translationStatus to afterStop.insightStatus)
    }

    @Test
    fun anActionOwnerNamedAtTheEndOfASentenceIsKept() {
        val insights = LocalExtractiveInsightProvider().extract(
            listOf(segment("segment-1", "アクション: 議事録を共有する。担当: 田中。"), segment("segment-2", "Action: share the notes. Owner: Tanaka.")),
        )
        // The trailing "。" or "." is not part of the owner.
        assertEquals(listOf("田中", "Tanaka"), insights.map { it.owner })
    }

    @Test
    fun pausedOrRetargetedPreferencesChangeTheTranslationLane() {
        val configured = LiveAssistantReducer.setTranslationProviderConfigured(started(), true)
        // Preferences with translationPaused = true move a configured lane to PAUSED.
        val paused = LiveAssistantReducer.updatePreferences(configured, LiveAssistantPreferences(translationPaused = true))
        assertEquals(LiveTranslationStatus.PAUSED, paused.translationStatus)
        // While paused, the lane refuses to be marked RETRYING.
        assertThrows(IllegalArgumentException::class.java) {
            LiveAssistantReducer.markStatus(paused, paused.translationLaneVersion, LiveTranslationStatus.RETRYING)
        }
        // New preferences with a target language and no pause move the lane to CONNECTING.
        val resumed = LiveAssistantReducer.updatePreferences(paused, LiveAssistantPreferences(targetLanguageTag = "en"))
        assertEquals(LiveTranslationStatus.CONNECTING, resumed.translationStatus)
        // Preferences survive a JSON round trip, and their first constructor parameter is the
        // target language tag.
        assertEquals(LiveAssistantPreferences("en"), LiveAssistantJson.preferencesFromJson(LiveAssistantJson.preferencesToJson(resumed.preferences)))
    }
}
