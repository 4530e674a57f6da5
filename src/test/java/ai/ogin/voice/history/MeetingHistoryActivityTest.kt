/*
 * Exercises MeetingHistoryActivity under Robolectric. It covers the meeting list and its count,
 * with and without archived meetings, full-text search, opening a meeting's detail and the sync
 * conflicts screen, and the first-open import of a JSON catalog into the database. Meetings come
 * from MeetingFixtures or, for the import, from a catalog file written by hand. The list fills
 * after later looper turns, so the count label's text is what the tests wait on before they
 * inspect rows.
 */
package ai.ogin.voice.history

import ai.ogin.voice.R
import ai.ogin.voice.history.MeetingFixtures.Companion.waitFor
import ai.ogin.voice.history.db.onWorker
import ai.ogin.voice.sync.SyncConflictsActivity
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeetingHistoryActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val fixtures = MeetingFixtures(context)

    /**
     * setup drives the activity through create, start and resume, so it is visible and loading
     * when returned.
     */
    private fun open() = Robolectric.buildActivity(MeetingHistoryActivity::class.java).setup()

    private fun countText(activity: MeetingHistoryActivity) =
        activity.findViewById<TextView>(R.id.historyCountLabel).text.toString()

    private fun titles(activity: MeetingHistoryActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.historyList)
        // Titles are taken from the adapter's items rather than from row views, so no rows need to
        // be laid out.
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as MeetingHistoryRecord).title }
    }

    @Test
    fun browsesSearchesTheFullTextAndShowsArchivedMeetings() {
        val withResult = fixtures.completeMeeting(1_780_000_000_000)
        fixtures.completeMeeting(1_780_000_100_000, transcript = "採用計画の確認", withFinalResult = false)
        // Archived through a separate store before the screen opens, so at first only the other
        // meeting is counted.
        MeetingHistoryStore(context).run {
            onWorker { setArchived(withResult.sessionId, true) }
            close()
        }
        val activity = open().get()
        waitFor { countText(activity) == "1件" }

        // The toggle brings archived meetings into the list, and the count label notes that they
        // are included.
        activity.findViewById<Button>(R.id.historyArchiveToggle).performClick()
        waitFor { countText(activity) == "2件（アーカイブを含む）" }

        // The to-do's due date is only in the search database, not in the records' previews.
        activity.findViewById<EditText>(R.id.historySearchInput).setText("2027-01-15")
        // Only the meeting with a final result matches, found through its to-do due date.
        waitFor { countText(activity) == "1件（アーカイブを含む）" }
        // The expected title is read from the database rather than written here, since the fixture
        // sets none.
        val recordTitle = onWorker { MeetingHistoryStore(context).refresh() }.records.single { it.sessionId == withResult.sessionId }.title
        assertEquals(listOf(recordTitle), titles(activity))

        activity.findViewById<EditText>(R.id.historySearchInput).setText("存在しない語")
        // No match replaces the count with a message instead of showing 0件.
        waitFor { countText(activity) == "一致する会議はありません" }
    }

    @Test
    fun tappingAMeetingOpensItsDetail() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open().get()
        waitFor { countText(activity) == "1件" }
        val list = activity.findViewById<ListView>(R.id.historyList)
        // performItemClick needs a row view, and one built from the adapter is enough.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MeetingDetailActivity::class.java.name, started.component!!.className)
        assertEquals(meeting.meetingId, started.getStringExtra(MeetingHistoryActivity.EXTRA_MEETING_ID))

        // The sync conflicts button opens SyncConflictsActivity.
        activity.findViewById<Button>(R.id.historySyncConflictsButton).performClick()
        assertEquals(SyncConflictsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstOpenImportsTheLegacyCatalogIntoTheDatabase() {
        // A record using the catalog's snake_case keys, with its optional fields given as JSON
        // null and no artifacts.
        val record = JSONObject()
            .put("session_id", "session-0190a1b2c3d47e5f8a9b0c1d2e3f4a5b")
            .put("meeting_id", "0190a1b2-c3d4-7e5f-8a9b-0c1d2e3f4a5b")
            .put("title", "旧形式の定例会議")
            .put("created_at_epoch_ms", 1_700_000_000_000)
            .put("started_at_epoch_ms", 1_700_000_000_000)
            .put("duration_ms", 1_800_000)
            .put("input_name", JSONObject.NULL)
            .put("input_transport", JSONObject.NULL)
            .put("status", MeetingHistoryStatus.COMPLETE.wireName)
            .put("transcript_preview", JSONObject.NULL)
            .put("transcript_locale", JSONObject.NULL)
            .put("transcript_revision_kind", JSONObject.NULL)
            .put("artifacts", JSONArray())
            .put("archived", false)
            .put("updated_at_epoch_ms", 1_700_000_000_000)
        // Written under noBackupFilesDir at the path where the activity looks for the catalog on
        // first open.
        val catalog = File(context.noBackupFilesDir, "meeting-history/catalog-v1.json")
        catalog.parentFile!!.mkdirs()
        catalog.writeText(JSONObject().put("schema_version", 1).put("records", JSONArray().put(record)).toString())

        val controller = open()
        val activity = controller.get()
        waitFor { countText(activity) == "1件" }
        assertEquals(listOf("旧形式の定例会議"), titles(activity))
        // The activity is torn down after the import so that the store opened next works on its
        // own.
        controller.pause().stop().destroy()

        // The database now holds the meeting on its own, and it can be renamed there.
        assertTrue(catalog.delete())
        val store = MeetingHistoryStore(context)
        val load = onWorker { store.updateTitle("session-0190a1b2c3d47e5f8a9b0c1d2e3f4a5b", "旧形式の定例会議（移行済み）") }
        // The rename is accepted, the catalog is reported writable, and the single record comes
        // back with its new title.
        assertTrue(load.catalogWritable)
        assertEquals(listOf("旧形式の定例会議（移行済み）"), load.records.map { it.title })
        store.close()
    }
}
