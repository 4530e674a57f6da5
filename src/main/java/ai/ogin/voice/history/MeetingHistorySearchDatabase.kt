/*
 * Keeps the full search text of each meeting in a private SQLite database of its own, so
 * searches reach the whole transcript and results rather than only the previews that records hold.
 * Each row carries the source fingerprint and update time it was built from, which isCurrent
 * compares. A search matches a meeting when its text contains every normalized query term.
 */
package ai.ogin.voice.history

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Closeable

class MeetingHistorySearchDatabase(context: Context) : Closeable {
    private val helper = object : SQLiteOpenHelper(
        context.applicationContext,
        DATABASE_NAME,
        null,
        VERSION,
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE meeting_search (" +
                    "session_id TEXT PRIMARY KEY NOT NULL, " +
                    "source_fingerprint_sha256 TEXT NOT NULL, " +
                    "updated_at_epoch_ms INTEGER NOT NULL, " +
                    "searchable_text TEXT NOT NULL)",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    fun isCurrent(sessionId: String, sourceFingerprintSha256: String, updatedAtEpochMs: Long): Boolean =
        helper.readableDatabase.rawQuery(
            "SELECT 1 FROM meeting_search WHERE session_id = ? AND source_fingerprint_sha256 = ? " +
                "AND updated_at_epoch_ms = ?",
            arrayOf(sessionId, sourceFingerprintSha256, updatedAtEpochMs.toString()),
        ).use { it.moveToFirst() }

    internal fun upsert(document: MeetingSearchDocument) {
        val values = ContentValues().apply {
            put("session_id", document.sessionId)
            put("source_fingerprint_sha256", document.sourceFingerprintSha256)
            put("updated_at_epoch_ms", document.updatedAtEpochMs)
            put("searchable_text", document.searchableText)
        }
        helper.writableDatabase.insertWithOnConflict("meeting_search", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Deletes every row whose session is not in the given set, in one transaction. */
    fun pruneTo(sessionIds: Set<String>) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            val stored = db.rawQuery("SELECT session_id FROM meeting_search", null).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
            stored.filterNot { it in sessionIds }.forEach { sessionId ->
                db.delete("meeting_search", "session_id = ?", arrayOf(sessionId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** The query is cut and split like MeetingHistoryIndex's; a query with no terms finds nothing. */
    fun searchSessionIds(query: String): List<String> {
        val terms = normalizeForSearch(query.take(MeetingHistoryIndex.MAX_QUERY_CHARS))
            .split(' ')
            .filter { it.isNotBlank() }
            .distinct()
        if (terms.isEmpty()) return emptyList()
        val where = terms.joinToString(" AND ") { "instr(searchable_text, ?) > 0" }
        return helper.readableDatabase.rawQuery(
            "SELECT session_id FROM meeting_search WHERE $where",
            terms.toTypedArray(),
        ).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
    }

    override fun close() {
        helper.close()
    }

    private companion object {
        const val DATABASE_NAME = "meeting-history-search-v1.db"
        const val VERSION = 1
    }
}
