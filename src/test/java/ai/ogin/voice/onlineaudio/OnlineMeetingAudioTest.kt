/*
 * Exercises online meeting audio under Robolectric: recovery of persisted live-capture and import
 * state after a process restart, and an audio-only import of picked media that has no audio track.
 * recording() first puts a capture session in RECORDING, and its session id keys the audio state
 * store, the PCM lane store and the importer directory. The restart test writes lanes and state
 * directly, then builds a new controller and new stores over the same files to check what recovery
 * changed. The import test serves a file through a test ContentProvider and waits on the
 * controller's snapshot callback until the import leaves IMPORTING.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.capture.AtomicCaptureStore
import ai.ogin.voice.capture.CapturePhase
import ai.ogin.voice.capture.CaptureSnapshot
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnlineMeetingAudioTest {
    private val context = RuntimeEnvironment.getApplication()
    private val captureStore = AtomicCaptureStore(context)

    /**
     * createNew is followed by an update that bumps the version and moves the capture to RECORDING
     * with a USB device, mono at 48,000 Hz.
     */
    private fun recording(): CaptureSnapshot {
        captureStore.createNew(nowEpochMs = 1_000)
        return captureStore.update { it.copy(
            version = it.version + 1, phase = CapturePhase.RECORDING, startedAtEpochMs = 1_000,
            deviceId = 7, deviceFingerprint = "f".repeat(64), deviceDisplayName = "USB mic",
            deviceTransport = "USB", sampleRateHz = 48_000, channelCount = 1,
        ) }
    }

    @Test
    fun theStateSurvivesAProcessRestartPerItsRecoveryPolicy() {
        val sessionId = recording().sessionId
        val stateStore = OnlineMeetingAudioStateStore(context)
        val lanes = PlaybackPcmLaneStore(stateStore)
        // What the capture loop had left when the process died: two committed one-second chunks, a
        // third whose sidecar was published but whose body was torn, and a state still CAPTURING
        // with an import running.
        val pcm = ByteArray(96_000) { if (it % 2 == 0) 9 else 0 }
        lanes.commit(sessionId, 0, pcm, pcm.size, 0, 5_000, 48_000, 1, 4_000)
        // Only the first 48,000 bytes are committed here; the state counters below add up to
        // 96,000 + 48,000 = 144,000 bytes over the first two chunks.
        lanes.commit(sessionId, 1, pcm, 48_000, 1_000_000, 6_000, 48_000, 1, 4_000)
        lanes.commit(sessionId, 2, pcm, pcm.size, 1_500_000, 7_000, 48_000, 1, 4_000)
        // Overwriting the chunk body with 10 bytes leaves its sidecar pointing at content that no
        // longer matches.
        File(lanes.laneDirectory(sessionId), PlaybackPcmChunkProvenance.fileNameFor(2)).writeBytes(ByteArray(10))
        // The 35 given to mutate is the API level that reappears in the recovered snapshot.
        stateStore.mutate(sessionId, 35) { it.copy(
            version = 1, liveStatus = PlaybackLiveStatus.CAPTURING, liveReasonCode = "eligible_playback_audio_capturing",
            consentEpochMs = 4_000, captureStartedEpochMs = 4_500, liveChunkCount = 2, livePcmByteCount = 144_000,
            sampleRateHz = 48_000, channelCount = 1, importStatus = PlaybackImportStatus.IMPORTING,
            importReasonCode = "audio_only_import_in_progress",
        ) }

        // The restarted process: a new controller over new stores.
        OnlineMeetingAudioCaptureController(context).use { it.recoverInterrupted(sessionId) }
        // A fresh store instance, so the assertions read what recovery persisted rather than any
        // cached object.
        val after = requireNotNull(OnlineMeetingAudioStateStore(context).load(sessionId))
        assertEquals(PlaybackLiveStatus.ROUTE_LOST, after.liveStatus)
        assertEquals(PlaybackImportStatus.FAILED to "audio_only_import_interrupted", after.importStatus to after.importReasonCode)
        // Chunk and byte counts and the API level are kept as stored, while the version goes from
        // 1 to 3.
        assertEquals(listOf(2L, 144_000L, 35L, 3L), listOf(after.liveChunkCount.toLong(), after.livePcmByteCount, after.apiLevel.toLong(), after.version))
        assertTrue(requireNotNull(after.captureEndedEpochMs) >= 4_500)
        // Reconciling the lane keeps only the two intact chunks and drops the torn third one.
        assertEquals(listOf(0L, 1L), lanes.reconcile(sessionId).map { it.sequence })
        // The next sequence is still 3, so the dropped sequence 2 is never reused.
        assertEquals(3L, lanes.nextSequence(sessionId))
        // Nothing is left for a later restart to change.
        assertNull(OnlineMeetingAudioRecoveryPolicy.afterProcessRestart(after, 35, after.captureEndedEpochMs!! + 1))
        // Running recovery again through the store returns the snapshot unchanged.
        assertEquals(after, OnlineMeetingAudioStateStore(context).recoverInterrupted(sessionId, 35))
        // A state left UNSUPPORTED for want of Android 10 asks for consent once the device has it; its API level stays.
        val old = OnlineMeetingAudioSnapshot.initial(sessionId, 28)
        // At API level 28 the policy leaves the unsupported state alone.
        assertNull(OnlineMeetingAudioRecoveryPolicy.afterProcessRestart(old, 28, 9_000))
        val upgraded = requireNotNull(OnlineMeetingAudioRecoveryPolicy.afterProcessRestart(old, 29, 9_000))
        // The upgraded snapshot asks for consent, keeps the stored API level 28, and has version
        // 1.
        assertEquals(listOf(PlaybackLiveStatus.CONSENT_REQUIRED, 28, 1L), listOf(upgraded.liveStatus, upgraded.apiLevel, upgraded.version))
    }

    @Test
    fun anImportOfAFileWithoutAnAudioTrackEndsUnsupported() {
        val session = recording()
        // 4,096 bytes of counting values: a file whose content holds no audio track.
        File(context.cacheDir, "slides.mp4").writeBytes(ByteArray(4_096) { it.toByte() })
        // Registers the provider under AUTHORITY so the content Uri below resolves to it.
        Robolectric.buildContentProvider(PickedMediaProvider::class.java).create(PickedMediaProvider.AUTHORITY)
        val settled = CountDownLatch(1)
        var last: OnlineMeetingAudioSnapshot? = null
        // The callback keeps the latest snapshot and releases the latch on the first one no longer
        // IMPORTING; await gives up after 10 s and fails the assertion.
        OnlineMeetingAudioCaptureController(context) { snapshot ->
            last = snapshot
            if (snapshot.importStatus != PlaybackImportStatus.IMPORTING) settled.countDown()
        }.use { controller ->
            assertTrue(controller.importAudioOnly(session, Uri.parse("content://${PickedMediaProvider.AUTHORITY}/slides.mp4")))
            assertTrue(settled.await(10, TimeUnit.SECONDS))
        }
        assertEquals(PlaybackImportStatus.UNSUPPORTED to "selected_media_audio_track_unsupported", last?.importStatus to last?.importReasonCode)
        assertNull(last?.importedArtifact)
        // The importer's directory for the session is left empty, so an unsupported import leaves
        // no partial file behind.
        assertEquals(emptyList<String>(), File(OnlineMeetingAudioStateStore(context).sessionDirectory(session.sessionId), SafAudioOnlyImporter.DIRECTORY_NAME).list()!!.toList())
    }

    /** The document provider behind the picker: serves a file from the cache directory as a video. */
    class PickedMediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            /**
             * Must match both the authority passed to buildContentProvider and the host of the
             * content Uri used in the import test.
             */
            const val AUTHORITY = "ai.ogin.voice.test.media"
        }
    }
}
