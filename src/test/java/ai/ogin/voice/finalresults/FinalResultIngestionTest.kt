/*
 * Drives FinalResultIngestionController end to end under Robolectric against a real
 * AtomicCaptureStore. Each test builds a COMPLETE capture whose audio hash comes from bytes really
 * written, hands the controller a processor, and inspects the Saved or Failed outcome. The first
 * test checks that result items cite segments, that a fresh FinalResultStore reads the same result
 * back, that review can be confirmed only with matching hashes, and that a one-character edit on
 * disk is refused. The other two check which failure reason each broken stage gives, and that a
 * processor reading only part of the audio yields a PARTIAL result that cannot be confirmed.
 */
package ai.ogin.voice.finalresults

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.capture.DurableCaptureFiles
import ai.ogin.voice.transcription.MobileTranscriptArtifact
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinalResultIngestionTest {
    /**
     * The controller is given this same store, so ingestion reads the very session files that
     * completedCapture writes.
     */
    private val captureStore = AtomicCaptureStore(RuntimeEnvironment.getApplication())
    private val controller = FinalResultIngestionController(captureStore)

    /** A finished capture as the recording service leaves it: COMPLETE, with its original audio hashed. */
    private fun completedCapture(audio: ByteArray = ByteArray(48_000) { (it % 251).toByte() }): CaptureSnapshot {
        // createNew gives a fresh session, and update then moves its latest snapshot to COMPLETE.
        // The returned snapshot is what later checks compare against.
        val created = captureStore.createNew(nowEpochMs = 1_000)
        // Audio is written before the update so the stored sha256 matches the bytes ingestion will
        // read. By default it is 48,000 bytes, with byte i equal to i mod 251.
        val original = captureStore.originalFile(created.sessionId).apply { writeBytes(audio) }
        // Only originalAudioSha256 is computed from real bytes; the other hash fields are fixed
        // 64-character strings.
        return captureStore.update { it.copy(
            version = it.version + 1, phase = CapturePhase.COMPLETE, startedAtEpochMs = 1_000,
            accumulatedDurationMs = 60_000, deviceId = 7, deviceFingerprint = "f".repeat(64),
            deviceDisplayName = "USB mic", deviceTransport = "USB", sampleRateHz = 16_000, channelCount = 2,
            originalAudioSha256 = DurableCaptureFiles.sha256(original), chunkManifestSha256 = "a".repeat(64),
            handoffPackagePath = "/handoff.zip", handoffPackageSha256 = "b".repeat(64),
            handoffPackageByteCount = 1, handoffQueuedAtEpochMs = 2_000,
        ) }
    }

    /**
     * Binds the transcript to the capture's session, meeting and audio hash. requireNotNull fails
     * at once for a capture that was never hashed.
     */
    private fun transcript(capture: CaptureSnapshot, text: String) = MobileTranscriptArtifact(
        capture.sessionId, capture.meetingId, requireNotNull(capture.originalAudioSha256), text, "ja-JP", 1_765_000_000_000,
    )

    /**
     * Six lines, expected to become six segments. The first five back the summary, the second also
     * carries a decision, and the third a to-do with owner and due date.
     */
    private val meetingText = listOf(
        "今日はリリース計画を話しました。",
        "新しいデザインで進めることに決定しました。",
        "担当：田中が2026-12-20までに資料を送付する。",
        "予算の話もありました。",
        "次回は来週です。",
        // 30,000 kana are 90,000 UTF-8 bytes, past what writeUTF could put in the revision hash.
        "あ".repeat(30_000),
    ).joinToString("\n")

    /**
     * The result file inside the session directory, reached directly so the test can alter its
     * bytes on disk.
     */
    private fun artifactFile(capture: CaptureSnapshot) =
        File(captureStore.sessionDirectory(capture.sessionId), FinalResultStore.FILE_NAME)

    @Test
    fun aResultIngestedFromTheTranscriptLinksItsItemsToSegmentsSurvivesAReloadAndRefusesAChangedByte() {
        val capture = completedCapture()
        // The cast fails the test with ClassCastException if ingest returned a Failed outcome
        // instead of Saved.
        val outcome = controller.ingest(capture, OnDevicePostMeetingFinalProcessor(transcript(capture, meetingText)))
        val result = (outcome as FinalResultIngestionOutcome.Saved).result

        // Segment ids count from one with five-digit padding, one per transcript line, so six
        // lines give final-00001 to final-00006.
        assertEquals((1..6).map { "final-0000$it" }, result.segments.map { it.segmentId })
        // The long last line must come through whole: 30,000 kana at 3 UTF-8 bytes each is 90,000
        // bytes.
        assertEquals(90_000, result.segments.last().text.toByteArray().size)
        val byId = result.segments.associateBy { it.segmentId }
        // single() requires each summary item to cite exactly one segment, and the cited texts
        // must be the first five segments in order.
        assertEquals(result.segments.take(5).map { it.text }, result.summary.map { byId.getValue(it.evidenceSegmentIds.single()).text })
        assertEquals(listOf("final-00002"), result.decisions.single().evidenceSegmentIds)
        val todo = result.todos.single()
        assertEquals(listOf("final-00003"), todo.evidenceSegmentIds)
        assertEquals("田中" to "2026-12-20", todo.owner to todo.dueDate)
        // The receipt must mark full-audio verification, unlike the skimming processor in the last
        // test.
        assertTrue(result.processingReceipt.isVerifiedFullAudio)

        // A fresh store (as after a restart) reads back the same result and revision.
        val store = FinalResultStore(captureStore)
        val reloaded = requireNotNull(store.load(capture))
        assertEquals(result, reloaded)
        assertEquals(result.finalRevisionSha256, reloaded.finalRevisionSha256)

        // Review: never self-declared, READY only after a confirmation bound to both hashes.
        assertEquals(FinalResultStatus.REVIEW_REQUIRED, store.reviewStatus(capture, reloaded))
        // The stored file's hash is the second value a confirmation must match, next to the
        // result's revision hash.
        val artifactSha = requireNotNull(store.artifactSha256(capture))
        // A revision hash that does not match the loaded result is refused with
        // IllegalArgumentException, and the status stays REVIEW_REQUIRED.
        assertThrows(IllegalArgumentException::class.java) { store.confirmReviewed(capture, "0".repeat(64), artifactSha) }
        // With both hashes matching, the confirmation is recorded and the status read back becomes
        // READY.
        store.confirmReviewed(capture, reloaded.finalRevisionSha256, artifactSha, nowEpochMs = 5_000)
        assertEquals(FinalResultStatus.READY, store.reviewStatus(capture, reloaded))

        // One segment byte changed on disk (あ to い) fails the stored revision hash.
        val file = artifactFile(capture)
        // replaceFirst swaps a single character in the stored text, leaving the JSON valid, so
        // only the revision check can catch the change.
        file.writeText(file.readText().replaceFirst("あ", "い"))
        assertThrows(IllegalArgumentException::class.java) { store.load(capture) }
    }

    @Test
    fun ingestionFailsAtTheStageThatBreaks() {
        // A freshly created capture is not COMPLETE, so SOURCE_NOT_READY is expected even though
        // the processor holds a valid transcript for another capture.
        val unfinished = captureStore.createNew(nowEpochMs = 1_000)
        assertEquals(
            FinalResultIngestionFailure.SOURCE_NOT_READY,
            (controller.ingest(unfinished, OnDevicePostMeetingFinalProcessor(transcript(completedCapture(), meetingText))) as FinalResultIngestionOutcome.Failed).reason,
        )

        val capture = completedCapture()
        // An exception from the processor must come back as PROCESSOR_FAILED rather than escape
        // from ingest.
        val failing = object : FinalResultProcessor {
            override fun process(request: FinalProcessingRequest): FinalResultDraft = error("engine crashed")
        }
        assertEquals(FinalResultIngestionFailure.PROCESSOR_FAILED, (controller.ingest(capture, failing) as FinalResultIngestionOutcome.Failed).reason)

        // A processor that rewrites the original while it runs.
        val rewriting = object : FinalResultProcessor {
            override fun process(request: FinalProcessingRequest): FinalResultDraft {
                // The draft is built first and the file is changed afterwards. Byte 0 of the
                // original, 0 by the i mod 251 pattern, becomes 0x7f, so the audio's hash no
                // longer matches once processing ends.
                val draft = OnDevicePostMeetingFinalProcessor(transcript(capture, meetingText)).process(request)
                RandomAccessFile(captureStore.originalFile(capture.sessionId), "rw").use { it.write(0x7f) }
                return draft
            }
        }
        // The change made during processing must be reported as SOURCE_CHANGED, not saved.
        assertEquals(FinalResultIngestionFailure.SOURCE_CHANGED, (controller.ingest(capture, rewriting) as FinalResultIngestionOutcome.Failed).reason)
    }

    @Test
    fun audioNotReadToItsEndGivesAPartialResultThatCannotBeConfirmed() {
        val capture = completedCapture()
        val skimming = object : FinalResultProcessor {
            override fun process(request: FinalProcessingRequest): FinalResultDraft {
                // Reads at most the first 1,000 of the 48,000 audio bytes; the receipt later shows
                // a count of exactly 1,000.
                request.audio.openStream().read(ByteArray(1_000))
                val segments = listOf(FinalTranscriptSegment("final-00001", 0, 30_000, "前半だけ聞きました。", "ja-JP"))
                // The draft claims 30,000 ms of processed audio against the capture's 60,000 ms,
                // with no summary, decisions or to-dos.
                return FinalResultDraft("test_engine", "v1", 3_000, 30_000, segments, emptyList(), emptyList(), emptyList())
            }
        }
        val result = (controller.ingest(capture, skimming) as FinalResultIngestionOutcome.Saved).result
        // Only 1,000 of 48,000 bytes were consumed, so completeness is PARTIAL, yet the result is
        // still saved.
        assertEquals(FinalProcessingCompleteness.PARTIAL, result.processingReceipt.completeness)
        assertEquals(1_000L to 30_000L, result.processingReceipt.consumedAudioByteCount to result.processedAudioDurationMs)
        val store = FinalResultStore(captureStore)
        assertEquals(FinalResultStatus.REVIEW_REQUIRED, store.reviewStatus(capture, result))
        assertThrows(IllegalArgumentException::class.java) {
            // Even with both hashes correct, a PARTIAL result is refused with
            // IllegalArgumentException.
            store.confirmReviewed(capture, result.finalRevisionSha256, requireNotNull(store.artifactSha256(capture)))
        }
    }
}
