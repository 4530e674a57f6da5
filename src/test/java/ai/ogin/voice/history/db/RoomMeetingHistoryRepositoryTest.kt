/*
 * Checks that a newly created database reports MISSING_SOURCE as its bootstrap status and that a
 * record written with reconcile comes back unchanged from list. The file also defines onWorker and
 * sampleMeeting, which the other test classes in this package use.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.history.MeetingHistoryStatus
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RoomMeetingHistoryRepositoryTest {
    @Test
    fun freshDatabaseListsAWrittenMeeting() = onWorker {
        val opened = RoomMeetingHistoryRepository.open(RuntimeEnvironment.getApplication())
            as RoomMeetingHistoryOpenResult.Ready
        // On an empty database, open reports MISSING_SOURCE, and the repository is still Ready.
        assertEquals(RoomMeetingHistoryBootstrapStatus.MISSING_SOURCE, opened.bootstrapStatus)
        val record = sampleMeeting()
        // use closes the repository even if an assertion fails.
        opened.repository.use { repository ->
            repository.reconcile(listOf(record))
            assertEquals(RoomMeetingHistoryResult.Success(listOf(record)), repository.list())
        }
    }
}

/** Room refuses the main thread, which is the test's thread under Robolectric. */
internal fun <T> onWorker(block: () -> T): T {
    // Each call makes its own single-thread executor. The block runs as a Callable and get blocks
    // until it ends. An exception from the block arrives wrapped in an ExecutionException.
    // shutdown in finally lets the worker thread end either way.
    val executor = Executors.newSingleThreadExecutor()
    try {
        return executor.submit(block).get()
    } finally {
        executor.shutdown()
    }
}

/**
 * A fixed record whose updatedAt is 60,000 ms after its start, which equals durationMs. Tests
 * compare it with equals, so a round trip must keep every field, the nulls included.
 */
internal fun sampleMeeting() = MeetingHistoryRecord(
    sessionId = "session-0190f5a0b1c27d3e8f90a1b2c3d4e5f6",
    meetingId = "0190f5a0-b1c2-7d3e-8f90-a1b2c3d4e5f6",
    title = "Weekly sync",
    createdAtEpochMs = 1_720_000_000_000,
    startedAtEpochMs = 1_720_000_000_000,
    durationMs = 60_000,
    inputName = null,
    inputTransport = null,
    status = MeetingHistoryStatus.COMPLETE,
    transcriptPreview = null,
    transcriptLocale = null,
    transcriptRevisionKind = null,
    artifacts = emptyList(),
    archived = false,
    updatedAtEpochMs = 1_720_000_060_000,
)
