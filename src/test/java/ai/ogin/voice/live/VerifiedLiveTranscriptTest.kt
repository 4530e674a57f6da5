/*
 * Checks that VerifiedLiveTranscriptStore keeps only stable live segments, adds nothing when a
 * stable segment is repeated, and refuses a stable segment whose text has changed. It then checks
 * that FinalTranscriptReconciler compares the stored live revision with final segments that cover
 * the same 4 s spans. The receipt names the live revision it was based on and marks each final
 * segment as unchanged, changed or added.
 */
package ai.ogin.voice.live

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.finalresults.FinalReconcileChangeKind
import ai.ogin.voice.finalresults.FinalTranscriptSegment
import ai.ogin.voice.mobilecore.LiveAsrQueueSnapshot
import ai.ogin.voice.mobilecore.LiveConnectionState
import ai.ogin.voice.mobilecore.LiveLanguageSignal
import ai.ogin.voice.mobilecore.LiveSegmentStability
import ai.ogin.voice.mobilecore.LiveTranscriptSegment
import ai.ogin.voice.mobilecore.LiveTranscriptSnapshot
import ai.ogin.voice.mobilecore.LiveTranscriptionSessionSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VerifiedLiveTranscriptTest {
    private val captureStore = AtomicCaptureStore(RuntimeEnvironment.getApplication())
    private val sessionId = captureStore.createNew().sessionId

    @Test
    fun stableLiveSegmentsAreKeptAndReconciledWithTheFinalTranscript() {
        val store = VerifiedLiveTranscriptStore(captureStore)
        val first = segment(1, "おはようございます", LiveSegmentStability.STABLE)
        val second = segment(2, "議題は二つです", LiveSegmentStability.STABLE)
        // Segment 3 is INTERIM, so the revision keeps only segments 1 and 2.
        val revision = requireNotNull(store.mergeStable(snapshot(first, second, segment(3, "以上", LiveSegmentStability.INTERIM))))
        assertEquals(listOf("おはようございます", "議題は二つです"), revision.segments.map { it.text })
        // A snapshot that repeats segment 2 returns the same revision, and segment 1 is not
        // dropped just because this snapshot leaves it out.
        assertEquals(revision, store.mergeStable(snapshot(second)))
        // A stable segment may not come back with other text.
        assertThrows(IllegalArgumentException::class.java) { store.mergeStable(snapshot(first.copy(text = "こんにちは"))) }

        // Final segments are timed in milliseconds: 0–4,000, 4,000–8,000 and 8,000–12,000, the
        // same spans as the live segments in microseconds.
        val finals = listOf("おはようございます", "議題は三つです", "以上です").mapIndexed { index, text ->
            FinalTranscriptSegment("final-${index + 1}", index * 4_000L, (index + 1) * 4_000L, text, "ja")
        }
        val receipt = FinalTranscriptReconciler.reconcile(requireNotNull(store.load(sessionId)), finals)
        assertEquals(revision.revisionSha256, receipt.liveRevisionSha256)
        // Segment 1 has the same text, segment 2 changed 二 to 三, and the third final segment has
        // no stored live counterpart because 以上 was interim.
        assertEquals(
            listOf(FinalReconcileChangeKind.UNCHANGED, FinalReconcileChangeKind.CHANGED, FinalReconcileChangeKind.ADDED),
            receipt.changes.map { it.kind },
        )
    }

    /**
     * Segment n spans (n − 1) × 4 s to n × 4 s in microseconds; for n = 2 that is 4,000,000 to
     * 8,000,000.
     */
    private fun segment(number: Long, text: String, stability: LiveSegmentStability) = LiveTranscriptSegment(
        "android-live-segment-$number", number, 1, (number - 1) * 4_000_000, number * 4_000_000, text, stability, LiveLanguageSignal.UNKNOWN,
    )

    /**
     * Version equals the number of segments, the transcript end is fixed at 8,000,000 µs, and
     * every queue counter is zero.
     */
    private fun snapshot(vararg segments: LiveTranscriptSegment) = LiveTranscriptionSessionSnapshot(
        sessionId, LiveConnectionState.LIVE, segments.size.toLong(), null,
        LiveAsrQueueSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, false, false),
        LiveTranscriptSnapshot(segments.size.toLong(), 1, 8_000_000, LiveLanguageSignal.UNKNOWN, segments.toList(), 0, 0, 0, 0),
        null, null,
    )
}
