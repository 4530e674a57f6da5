/*
 * Robolectric tests for meeting history search and for the store's fallback when its database
 * fails. normalizeForSearch is checked directly. The other tests first build a completed meeting
 * with MeetingFixtures, then call store.refresh through onWorker so that Room work runs off the
 * test thread. Search is compared two ways: MeetingHistoryIndex.search looks only at the loaded
 * records, while store.search also reaches the search database. The last test blocks the database
 * file and expects a read-only list, a warning and a failing write.
 */
package ai.ogin.voice.history

import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.onWorker
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeetingHistoryStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun searchTextFoldsWidthCaseAndSpacingIdempotently() {
        // The input mixes full-width Latin letters and digits, half-width katakana, a tab, an
        // ideographic space, a newline and a NUL. The expected value shows that each run of such
        // separators becomes one plain space and that the ends are trimmed.
        val normalized = normalizeForSearch("  Ｑ３\tＰｌａｎ\u3000ﾚﾋﾞｭｰ\n\u0000会議  ")
        assertEquals("q3 plan レビュー 会議", normalized)
        // Normalizing an already normalized string must change nothing.
        assertEquals(normalized, normalizeForSearch(normalized))
        // Input made only of whitespace folds to an empty string.
        assertEquals("", normalizeForSearch(" \t\n"))
    }

    @Test
    fun fullWidthQueriesFindMeetingsThroughBothIndexes() {
        val snapshot = MeetingFixtures(context).completeMeeting(1_780_000_000_000)
        val store = MeetingHistoryStore(context)
        val records = onWorker { store.refresh() }.records
        // The to-do's due date is in the search database only, not in the record's previews.
        assertEquals(emptyList<MeetingHistoryRecord>(), MeetingHistoryIndex.search(records, "2027-01-15"))
        // The full-width date folds to 2027-01-15, which only the search database can match, and
        // 佐藤 must match as well.
        assertEquals(listOf(snapshot.sessionId), store.search(records, "２０２７－０１－１５ 佐藤", includeArchived = false).map { it.sessionId })
        // The second term matches nothing, and the whole query then returns no meeting, so every
        // term has to match.
        assertEquals(emptyList<MeetingHistoryRecord>(), store.search(records, "２０２７－０１－１５ ＳＡＴＯ", includeArchived = false))
        // The ideographic space and the ASCII spaces around 予算 are trimmed before the preview
        // index is searched.
        assertEquals(listOf(snapshot.sessionId), MeetingHistoryIndex.search(records, "  予算　").map { it.sessionId })
        store.close()
    }

    @Test
    fun fallsBackToReadOnlyCaptureHistoryWhenTheDatabaseFails() {
        val snapshot = MeetingFixtures(context).completeMeeting(1_780_000_000_000)
        // A directory where the database file belongs makes Room unusable.
        assertTrue(context.getDatabasePath(MeetingHistoryRoomDatabase.DATABASE_NAME).mkdirs())
        val store = MeetingHistoryStore(context)
        val load = onWorker { store.refresh() }
        assertFalse(load.catalogWritable)
        assertEquals(listOf(snapshot.sessionId), load.records.map { it.sessionId })
        assertTrue(load.warning!!.startsWith("履歴データベースを利用できないため"))
        // onWorker surfaces a failure through Future.get as an ExecutionException, so the
        // IllegalStateException is checked as its cause.
        val failure = runCatching { onWorker { store.updateTitle(snapshot.sessionId, "新しい名前") } }.exceptionOrNull()
        assertTrue(failure?.cause is IllegalStateException)
        store.close()
    }
}
