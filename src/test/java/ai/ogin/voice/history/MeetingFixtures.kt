/*
 * Builds finished meetings for the history screen tests and gives them a shared way to wait for
 * the main looper. completeMeeting writes 4,096 bytes of original audio and a small handoff
 * package, moves the capture to COMPLETE with hashes of both files, and then may save a transcript
 * and a reviewable two-segment final result tied to the audio hash. Tests that pass different
 * start times get separate sessions. waitFor repeatedly advances the Robolectric main looper until
 * a condition holds or a ten-second deadline passes.
 */
package ai.ogin.voice.history

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import ai.ogin.voice.finalresults.EvidenceLinkedResultItem
import ai.ogin.voice.finalresults.FinalProcessingCompleteness
import ai.ogin.voice.finalresults.FinalProcessingReceipt
import ai.ogin.voice.finalresults.FinalProcessingScope
import ai.ogin.voice.finalresults.FinalReconcileReceipt
import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.finalresults.FinalResultStore
import ai.ogin.voice.finalresults.FinalTodoItem
import ai.ogin.voice.finalresults.FinalTranscriptSegment
import ai.ogin.voice.finalresults.MobileFinalResult
import ai.ogin.voice.transcription.MobileTranscriptStore
import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest
import java.time.Duration

/** Completed meetings written through the app's own capture, transcript and final-result stores. */
internal class MeetingFixtures(private val context: Context) {
    /**
     * Public, so that tests can reach the capture store these meetings were written through.
     */
    val capture = AtomicCaptureStore(context)

    fun completeMeeting(
        startedAtEpochMs: Long,
        transcript: String? = "来月の予算について話し合いました",
        withFinalResult: Boolean = true,
    ): CaptureSnapshot {
        val created = capture.createNew(startedAtEpochMs)
        // Byte i is i mod 251, so the content varies and gives the same hash on every run.
        val audio = ByteArray(4_096) { (it % 251).toByte() }
        capture.originalFile(created.sessionId).writeBytes(audio)
        // The audio-share test reads this file's name and length back through the content
        // provider.
        val handoff = File(context.filesDir, "handoff/${created.sessionId}.ogin-mobile.zip")
        handoff.parentFile!!.mkdirs()
        // The meeting id is part of the bytes, so packages from different meetings hash
        // differently.
        handoff.writeBytes("PK audio package ${created.meetingId}".toByteArray())
        // The hashes and byte count come from the files just written, so any check against them
        // matches.
        val complete = capture.update { state ->
            state.copy(
                version = state.version + 1,
                phase = CapturePhase.COMPLETE,
                startedAtEpochMs = startedAtEpochMs,
                accumulatedDurationMs = DURATION_MS,
                deviceId = 1,
                deviceFingerprint = "a".repeat(64),
                deviceDisplayName = "内蔵マイク",
                deviceTransport = "builtin",
                sampleRateHz = 48_000,
                channelCount = 1,
                originalAudioSha256 = sha256(audio),
                chunkManifestSha256 = "b".repeat(64),
                handoffPackagePath = handoff.absolutePath,
                handoffPackageSha256 = sha256(handoff.readBytes()),
                handoffPackageByteCount = handoff.length(),
                handoffQueuedAtEpochMs = startedAtEpochMs,
            )
        }
        // A null transcript skips saving one; the history search test relies on the preview text
        // it leaves.
        transcript?.let { MobileTranscriptStore(capture).save(complete, it) }
        // Without a final result, the detail screen falls back to the transcript preview when
        // sharing.
        if (withFinalResult) FinalResultStore(capture).save(complete, finalResult(complete, audio.size.toLong()))
        return complete
    }

    /**
     * Two 30,000 ms segments cover the 60,000 ms duration; the summary and the decision cite
     * seg-1, and the to-do cites seg-2.
     */
    private fun finalResult(snapshot: CaptureSnapshot, audioBytes: Long): MobileFinalResult {
        val sha = requireNotNull(snapshot.originalAudioSha256)
        // The result starts as REVIEW_REQUIRED with full-audio scope, giving the detail screen's
        // confirm step something to confirm. Its receipt repeats the audio byte count and the
        // duration next to VERIFIED_FULL_AUDIO.
        return MobileFinalResult(
            sessionId = snapshot.sessionId,
            meetingId = snapshot.meetingId,
            sourceAudioSha256 = sha,
            engineId = "test-engine",
            engineRevision = "r1",
            createdAtEpochMs = snapshot.createdAtEpochMs + 1,
            status = FinalResultStatus.REVIEW_REQUIRED,
            processingScope = FinalProcessingScope.FULL_AUDIO,
            processedAudioDurationMs = DURATION_MS,
            processingReceipt = FinalProcessingReceipt(
                sha, audioBytes, audioBytes, DURATION_MS, DURATION_MS, FinalProcessingCompleteness.VERIFIED_FULL_AUDIO,
            ),
            segments = listOf(
                FinalTranscriptSegment("seg-1", 0, 30_000, "予算は来月までに確定します", "ja-JP"),
                FinalTranscriptSegment("seg-2", 30_000, 60_000, "佐藤さんが見積もりを送ります", "ja-JP"),
            ),
            summary = listOf(EvidenceLinkedResultItem("sum-1", "予算の確定時期を確認した", listOf("seg-1"))),
            decisions = listOf(EvidenceLinkedResultItem("dec-1", "予算は来月確定", listOf("seg-1"))),
            todos = listOf(FinalTodoItem("todo-1", "見積もりを送る", "佐藤", "2027-01-15", listOf("seg-2"))),
            reconcile = FinalReconcileReceipt.NO_LIVE,
        )
    }

    companion object {
        const val DURATION_MS = 60_000L

        /**
         * Lowercase hex with two digits per byte, so a 32-byte digest becomes 64 characters.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Runs the main looper, fake clock included, until the condition holds or ten seconds pass. */
        fun waitFor(condition: () -> Boolean) {
            // The deadline uses real time, while idleFor moves the looper's fake clock forward 50
            // ms per round, so delayed posts on the main thread fire as well.
            val deadline = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "condition not reached" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // The short real sleep gives background threads time to move on between rounds.
                Thread.sleep(10)
            }
        }
    }
}
