/*
 * Tests the migration of an old database file up to schema version 6. The test writes a meeting
 * through the repository, then uses plain SQLiteDatabase to drop every trigger, every sync_ table
 * and meeting_metadata_revisions, and sets the user version to 1. Reopening through Room must
 * report version 6, recreate the four sync triggers and still list the meeting. Each opening and
 * closing of the file happens in order, so only one connection is open at a time.
 */
package ai.ogin.voice.history.db

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeetingHistoryRoomDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun versionOneFileMigratesToSixKeepingMeetingsAndGainsTriggers() = onWorker {
        val meeting = sampleMeeting()
        openRepository().use { it.reconcile(listOf(meeting)) }
        // Turn the file back into the version-1 schema: only the meeting and bootstrap tables.
        SQLiteDatabase.openDatabase(
            context.getDatabasePath(MeetingHistoryRoomDatabase.DATABASE_NAME).path, null, SQLiteDatabase.OPEN_READWRITE,
        ).use { file ->
            val later = file.rawQuery(
                "SELECT type, name FROM sqlite_master WHERE type = 'trigger' OR name LIKE 'sync\\_%' ESCAPE '\\' " +
                    "OR name = 'meeting_metadata_revisions' ORDER BY type DESC",
                null,
            ).use { rows -> buildList { while (rows.moveToNext()) add(rows.getString(0) to rows.getString(1)) } }
            // Rows are ordered by type descending, so 'trigger' rows come before 'table' rows and
            // triggers are dropped before their tables. Index rows are skipped because SQLite
            // drops an index together with its table.
            later.filter { it.first != "index" }.forEach { (type, name) -> file.execSQL("DROP ${type.uppercase()} `$name`") }
            // This sets SQLite's user_version, which Room reads as the schema version, so the next
            // open must migrate from 1.
            file.version = 1
        }
        assertEquals(emptyList<String>(), triggers())

        val migrated = MeetingHistoryRoomDatabase.open(context)
        // Asking for writableDatabase forces Room to open the file and run its migrations.
        assertEquals(6, migrated.openHelper.writableDatabase.version)
        migrated.close()
        val expected = listOf(
            "sync_feed_batch_receipts_no_update", "sync_inbox_conflict_resolution_receipts_no_update",
            "sync_inbox_operations_no_update", "sync_inbox_state_forward_only",
        )
        // containsAll lets the migrated file hold other triggers besides these four.
        assertTrue(triggers().containsAll(expected))
        openRepository().use { assertEquals(RoomMeetingHistoryResult.Success(listOf(meeting)), it.list()) }
    }

    /**
     * The cast throws ClassCastException if open returns anything other than Ready, and that fails
     * the test.
     */
    private fun openRepository() = (RoomMeetingHistoryRepository.open(context) as RoomMeetingHistoryOpenResult.Ready).repository

    /**
     * Opens the file read-only and returns the names of all triggers, sorted by name.
     */
    private fun triggers(): List<String> = SQLiteDatabase.openDatabase(
        context.getDatabasePath(MeetingHistoryRoomDatabase.DATABASE_NAME).path, null, SQLiteDatabase.OPEN_READONLY,
    ).use { file ->
        file.rawQuery("SELECT name FROM sqlite_master WHERE type = 'trigger' ORDER BY name", null)
            .use { rows -> buildList { while (rows.moveToNext()) add(rows.getString(0)) } }
    }
}
