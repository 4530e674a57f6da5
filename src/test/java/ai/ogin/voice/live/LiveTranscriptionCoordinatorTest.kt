/*
 * Runs LiveTranscriptionCoordinator end to end against Robolectric's SpeechRecognizer shadow. A
 * capture session is moved to recording, then two PCM chunks are committed and offered one after
 * the other. For each, the test waits for a new recognizer, answers its support query and then its
 * result. The captions must grow in order, and the final one must be persisted by LiveUiStateStore
 * with LIVE status. States are collected from the coordinator's callback in a thread-safe list.
 */
package ai.ogin.voice.live

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.DurableCaptureFiles
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionSupport
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class LiveTranscriptionCoordinatorTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun recognizerResultsReachTheLiveUiStateInOrder() {
        // Reports on-device recognition as available, so AndroidOnDeviceLiveAsrProvider can use
        // it.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        val store = AtomicCaptureStore(context)
        val files = DurableCaptureFiles(store)
        store.createNew()
        var snapshot = store.update { it.recording() }
        val states = CopyOnWriteArrayList<LiveUiSnapshot>()
        val coordinator = LiveTranscriptionCoordinator(context, AndroidOnDeviceLiveAsrProvider(context), onStateChanged = { states += it })
        // Each loop waits for a recognizer different from the last one, so every batch is expected
        // to get its own SpeechRecognizer.
        var previousRecognizer: SpeechRecognizer? = null
        for (text in listOf("最初の発言です", "次の発言です")) {
            // Four seconds of 16 kHz mono PCM fill one recognition batch.
            val record = files.commit(snapshot, ByteArray(128_000) { (it % 7).toByte() }, System.currentTimeMillis())
            // Moves the snapshot past the committed record (version, next sequence, total bytes)
            // so the offered snapshot agrees with the file store.
            snapshot = store.update { it.copy(version = it.version + 1, nextSequence = record.sequence + 1, totalPcmBytes = it.totalPcmBytes + record.byteCount) }
            assertEquals(true, coordinator.tryOffer(snapshot, record))
            pumpUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { it !== previousRecognizer } != null }
            val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            previousRecognizer = recognizer
            // The recognizer is given an empty support answer first, and the test then waits for
            // listening to start.
            shadowOf(recognizer).triggerSupportResult(RecognitionSupport.Builder().build())
            pumpUntil { shadowOf(recognizer).lastRecognizerIntent != null }
            shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            // Captions accumulate, so each pass waits until the caption ends with that pass's
            // text.
            pumpUntil { states.any { it.caption.endsWith(text) } }
        }
        coordinator.close()
        val stored = LiveUiStateStore(context).load(snapshot.sessionId)
        assertEquals("最初の発言です\n次の発言です", stored?.caption)
        assertEquals(LiveUiStatus.LIVE, stored?.status)
        // After removing empty captions and repeats, the captions appear in exactly two steps: the
        // first line, then both lines joined by a newline.
        assertEquals(listOf("最初の発言です", "最初の発言です\n次の発言です"), states.map { it.caption }.filter { it.isNotEmpty() }.distinct())
    }

    /**
     * Copies the snapshot into RECORDING with a built-in 16 kHz mono microphone and bumps its
     * version.
     */
    private fun CaptureSnapshot.recording() = copy(
        version = version + 1,
        phase = CapturePhase.RECORDING,
        startedAtEpochMs = createdAtEpochMs,
        deviceId = 1,
        deviceFingerprint = "a".repeat(64),
        deviceDisplayName = "Built-in microphone",
        deviceTransport = "builtin",
        sampleRateHz = 16_000,
        channelCount = 1,
    )

    /**
     * Up to 1,000 rounds of draining the main looper and sleeping 5 ms before failing.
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
