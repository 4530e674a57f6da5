/*
 * Tests OnDeviceTranscriber against Robolectric's speech-recognizer shadow, using a capture built
 * through the real store, chunk files and handoff builder. completedCapture takes a session
 * through RECORDING, FINALIZING and COMPLETE. started then runs the transcriber on a hand-driven
 * executor and answers the recognizer's support query with a chosen list of installed languages.
 * The first test checks that the recorded PCM reaches the recognizer as its audio source, that
 * updates come in as Preparing, Partial and Complete, and that MobileTranscriptStore keeps the
 * first saved text, tied to the audio hash. The second test walks each failure path to its single
 * Unavailable reason.
 */
package ai.ogin.voice.transcription

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.capture.HandoffPackageBuilder
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionSupport
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class OnDeviceTranscriptionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = AtomicCaptureStore(context)
    /**
     * 32,000 bytes is one second at 16,000 samples per second with two bytes per sample. The `it *
     * 13` pattern makes any dropped or reordered byte show up in the array comparison.
     */
    private val pcm = ByteArray(32_000) { (it * 13).toByte() }
    /**
     * Shared by every transcribe call in a test, since each callback appends here, so the failure
     * test clears it before each new scenario.
     */
    private val updates = ArrayList<OnDeviceTranscriptUpdate>()

    /** One second of 16 kHz mono recorded, finalized and handed off, as the recording service leaves it. */
    private fun completedCapture(): CaptureSnapshot {
        val files = DurableCaptureFiles(store)
        store.createNew(nowEpochMs = 1_000)
        val recording = store.update { it.copy(
            version = it.version + 1, phase = CapturePhase.RECORDING, deviceId = 3, deviceFingerprint = "f".repeat(64),
            deviceDisplayName = "Pixel（本体マイク）", deviceTransport = "本体マイク", sampleRateHz = 16_000, channelCount = 1,
        ) }
        // The whole second is committed as one chunk stamped 2_000. Its byteCount becomes
        // totalPcmBytes below, and nextSequence 2 follows this single chunk.
        val chunk = files.commit(recording, pcm.copyOf(), 2_000)
        val finalizing = store.update { it.copy(
            version = it.version + 1, phase = CapturePhase.FINALIZING, nextSequence = 2, totalPcmBytes = chunk.byteCount,
        ) }
        // The hashes from finalize and the handoff package's path, hash and size are all copied
        // into the COMPLETE snapshot, which the transcript store later checks against.
        val artifacts = files.finalize(finalizing)
        val handoff = HandoffPackageBuilder(context, store, files).build(finalizing, artifacts)
        return store.update { it.copy(
            version = it.version + 1, phase = CapturePhase.COMPLETE, originalAudioSha256 = artifacts.originalSha256,
            chunkManifestSha256 = artifacts.chunkManifestSha256, handoffPackagePath = handoff.absolutePath,
            handoffPackageSha256 = DurableCaptureFiles.sha256(handoff), handoffPackageByteCount = handoff.length(),
            handoffQueuedAtEpochMs = 3_000,
        ) }
    }

    /** The transcriber's worker, run by the test: Robolectric cannot close a pipe end on Java 17 without --add-opens. */
    private val work = ArrayDeque<Runnable>()
    private val worker = object : AbstractExecutorService() {
        // Only queues the task. Nothing runs until runWork drains the queue or a test pops one
        // item, so a test can read the recognizer intent before the audio is written.
        override fun execute(command: Runnable) { work += command }
        override fun shutdown() = Unit
        override fun shutdownNow() = mutableListOf<Runnable>()
        override fun isShutdown() = false
        override fun isTerminated() = false
        override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
    }

    private fun runWork() {
        // Tasks queued while draining are run too, because the emptiness check is repeated. Idling
        // the main looper afterwards delivers callbacks posted back to the main thread.
        while (work.isNotEmpty()) work.removeFirst().run()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    private fun started(snapshot: CaptureSnapshot, languages: List<String>): ShadowSpeechRecognizer {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        OnDeviceTranscriber(context, worker).transcribe(snapshot, store.originalFile(snapshot.sessionId)) { updates += it }
        runWork()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The language list picks the branch. "ja-JP" lets recognition proceed, "en-US" gives
        // japanese_on_device_model_unavailable, and an empty list still reaches Preparing, as the
        // failure test shows.
        recognizer.triggerSupportResult(RecognitionSupport.Builder().setInstalledOnDeviceLanguages(languages).build())
        shadowOf(Looper.getMainLooper()).idle()
        return recognizer
    }

    @Test
    fun aFinishedRecordingIsStreamedToTheRecognizerAndItsTranscriptSaved() {
        val snapshot = completedCapture()
        val recognizer = started(snapshot, listOf("ja-JP"))
        val intent = recognizer.lastRecognizerIntent
        assertEquals(16_000, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 0))
        assertEquals(1, intent.getIntExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 0))
        val audio = intent.getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)!!
        // Runs just the next queued task. The assertion after it shows that this task puts the
        // whole recording into the pipe that the intent carries.
        work.removeFirst().run()
        assertArrayEquals(pcm, ParcelFileDescriptor.AutoCloseInputStream(audio).readBytes())

        recognizer.triggerOnPartialResults(results("本日の"))
        // Tabs and repeated spaces are collapsed by the time the text is saved: "本日の\t\t議題は 予算です"
        // becomes "本日の 議題は 予算です", as checked below.
        recognizer.triggerOnResults(results("本日の\t\t議題は 予算です"))
        runWork()
        // One update each for Preparing, the partial result and the final result.
        assertEquals(3, updates.size)
        assertEquals(listOf(OnDeviceTranscriptUpdate.Preparing, OnDeviceTranscriptUpdate.Partial("本日の")), updates.take(2))
        val complete = updates[2] as OnDeviceTranscriptUpdate.Complete

        val transcripts = MobileTranscriptStore(store)
        val saved = transcripts.save(snapshot, complete.text)
        assertEquals("本日の 議題は 予算です", saved.text)
        assertEquals(snapshot.originalAudioSha256, saved.sourceAudioSha256)
        // A second save with different text returns the first record unchanged, so a capture's
        // transcript is written only once.
        assertEquals(saved, transcripts.save(snapshot, "別の文字起こし"))
        assertEquals(saved, transcripts.load(snapshot))
        // Loading with a hash that differs from the stored sourceAudioSha256 throws instead of
        // returning the old text.
        assertThrows(IllegalArgumentException::class.java) {
            transcripts.load(snapshot.copy(originalAudioSha256 = "0".repeat(64)))
        }
    }

    @Test
    fun eachFailureIsReportedOnceAsAnUnavailableReason() {
        val snapshot = completedCapture()
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        // Without a worker argument the transcriber uses its own executor. The unavailable report
        // still arrives at once, since the assertion follows with no runWork.
        OnDeviceTranscriber(context).transcribe(snapshot, store.originalFile(snapshot.sessionId)) { updates += it }
        assertEquals(listOf(OnDeviceTranscriptUpdate.Unavailable("on_device_recognizer_unavailable")), updates)

        updates.clear()
        started(snapshot, listOf("en-US"))
        // Index 0 holds the update sent before the language check.
        assertEquals(OnDeviceTranscriptUpdate.Unavailable("japanese_on_device_model_unavailable"), updates[1])
        // Nothing is left queued, so the audio is never written when the Japanese model is
        // missing.
        assertEquals(0, work.size)

        updates.clear()
        val recognizer = started(snapshot, emptyList())
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // A result arriving after the error adds nothing; the list still holds only Preparing and
        // one Unavailable.
        recognizer.triggerOnResults(results("遅れて届いた結果"))
        assertEquals(listOf(OnDeviceTranscriptUpdate.Preparing, OnDeviceTranscriptUpdate.Unavailable("on_device_recognition_failed")), updates)

        updates.clear()
        // Two appended bytes change the file's hash, so it no longer matches originalAudioSha256
        // in the snapshot.
        store.originalFile(snapshot.sessionId).appendBytes(ByteArray(2))
        OnDeviceTranscriber(context, worker).transcribe(snapshot, store.originalFile(snapshot.sessionId)) { updates += it }
        runWork()
        assertEquals(OnDeviceTranscriptUpdate.Unavailable("source_audio_verification_failed"), updates[1])
    }
}
