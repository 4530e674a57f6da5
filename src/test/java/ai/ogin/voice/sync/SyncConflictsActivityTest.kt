/*
 * Runs SyncConflictsActivity under Robolectric against one recorded meeting-metadata conflict.
 * Before each test a fixture meeting is created, and an incoming operation with its revision is
 * staged and applied on a worker, which must report CONFLICT. Each test opens the activity, waits
 * for the count label to read one, clicks a button in the first row, waits until the list is
 * empty, and then reads the meeting back through a fresh MeetingHistoryStore. The shared helpers
 * are open, rowButton, storedMeeting and waitUntilResolved.
 */
package ai.ogin.voice.sync

import ai.ogin.voice.R
import ai.ogin.voice.capture.Uuid7
import ai.ogin.voice.history.MeetingFixtures
import ai.ogin.voice.history.MeetingFixtures.Companion.waitFor
import ai.ogin.voice.history.MeetingHistoryStore
import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.onWorker
import ai.ogin.voice.identity.AtomicLocalIdentityStore
import ai.ogin.voice.sync.db.AndroidSyncInboxRepository
import ai.ogin.voice.sync.db.AndroidSyncMetadataApplyRepository
import ai.ogin.voice.sync.db.SyncMetadataApplyOutcome
import ai.ogin.voice.sync.db.SyncMetadataApplyResult
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class SyncConflictsActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var sessionId: String

    /**
     * A meeting in the history database, and an edit from another device that names a base this
     * device never had, which the apply step records as a conflict.
     */
    @Before
    fun recordConflict() {
        val meeting = MeetingFixtures(context).completeMeeting(1_780_000_000_000)
        sessionId = meeting.sessionId
        onWorker {
            // The history store is refreshed and closed before the operation is staged against the
            // meeting's id.
            MeetingHistoryStore(context).apply { refresh() }.close()
            val identity = AtomicLocalIdentityStore(context).loadOrCreate()
            val now = Instant.ofEpochMilli(1_780_000_500_000)
            // Revision 1 of the meeting's metadata, carrying the incoming title and archived =
            // false, the values the incoming choice is expected to apply.
            val revision = MeetingMetadataSyncRevision.create(
                identity.workspaceId, meeting.meetingId, 1, "c".repeat(64), "他の端末で付けた名前", false,
            )
            val operation = SyncOperation.create(
                operationId = Uuid7.new(now.toEpochMilli()),
                originWorkspaceId = identity.workspaceId,
                originDeviceId = Uuid7.new(now.toEpochMilli() - 1),
                deviceSequence = 1,
                entityKind = SyncEntityKind.MEETING_METADATA,
                entityId = meeting.meetingId,
                baseVersion = 0,
                occurredAtUtc = now,
                entityRevisionSha256 = revision.revisionSha256,
            )
            val database = MeetingHistoryRoomDatabase.open(context)
            AndroidSyncInboxRepository(database).stageMeetingMetadata(operation, revision, identity.workspaceId, now)
            // The apply must report CONFLICT, so each test starts with exactly one unresolved
            // conflict.
            assertEquals(
                SyncMetadataApplyResult.Success(SyncMetadataApplyOutcome.CONFLICT),
                AndroidSyncMetadataApplyRepository(database).apply(identity.workspaceId, operation.operationId, now),
            )
            // Closed here so the activity and the helpers open their own database access.
            database.close()
        }
    }

    private fun open(): SyncConflictsActivity {
        val activity = Robolectric.buildActivity(SyncConflictsActivity::class.java).setup().get()
        // The list loads asynchronously, so the test waits until the count label shows one
        // conflict.
        waitFor { activity.findViewById<TextView>(R.id.syncConflictsCount).text == "1件" }
        return activity
    }

    private fun SyncConflictsActivity.rowButton(label: String): Button {
        val row = findViewById<LinearLayout>(R.id.syncConflictsList).getChildAt(0) as ViewGroup
        // single fails if the first row has no button with this label or has more than one.
        return (0 until row.childCount).map(row::getChildAt).filterIsInstance<Button>().single { it.text == label }
    }

    private fun storedMeeting() = onWorker {
        // A new store is refreshed and closed on each call, so every read reflects what is
        // currently in the database.
        MeetingHistoryStore(context).let { store -> store.refresh().also { store.close() } }
    }.records.single { it.sessionId == sessionId }

    /**
     * Resolution counts only once both the count label reads zero and the empty view is visible.
     */
    private fun SyncConflictsActivity.waitUntilResolved() = waitFor {
        findViewById<TextView>(R.id.syncConflictsCount).text == "0件" &&
            findViewById<View>(R.id.syncConflictsEmpty).visibility == View.VISIBLE
    }

    @Test
    fun usingTheIncomingSideRenamesTheMeetingAndClearsTheConflict() {
        val activity = open()
        val row = activity.findViewById<LinearLayout>(R.id.syncConflictsList).getChildAt(0) as ViewGroup
        // The fourth child of the row shows the incoming side, with its archive state before the
        // title.
        assertEquals("受信: 通常・他の端末で付けた名前", (row.getChildAt(3) as TextView).text)
        activity.rowButton("受信側を採用").performClick()
        activity.waitUntilResolved()
        assertEquals("他の端末で付けた名前", storedMeeting().title)
    }

    @Test
    fun aResolveRefusedBecauseTheConflictChangedStaysShownAfterTheListReloads() {
        val first = open()
        // Two activities show the same conflict; the second keeps its row after the first resolves
        // it.
        val second = open()
        first.rowButton("受信側を採用").performClick()
        first.waitUntilResolved()
        // The second activity acts on a row that is now stale, so its resolve is refused.
        second.rowButton("端末側を残す").performClick()
        second.waitUntilResolved()
        val warning = second.findViewById<TextView>(R.id.syncConflictsWarning)
        assertEquals(View.VISIBLE, warning.visibility)
        assertEquals("競合の内容が変わりました。最新の内容を確認してください。", warning.text.toString())
        // The refused keep-local choice did not undo the incoming title applied by the first
        // activity.
        assertEquals("他の端末で付けた名前", storedMeeting().title)
    }

    @Test
    fun aManualTitleMustBeValidBeforeItIsSynced() {
        val activity = open()
        val localTitle = storedMeeting().title
        activity.rowButton("手入力").performClick()
        // Draining the main looper lets the dialog show before the test looks it up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = shadowOf(dialog).view as ViewGroup
        val title = form.getChildAt(0) as EditText
        // The title field starts with the meeting's current local title.
        assertEquals(localTitle, title.text.toString())
        title.setText("")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With an empty title, the positive button leaves the dialog open and puts an error on the
        // field.
        assertTrue(dialog.isShowing && title.error != null)

        title.setText("手入力の名前")
        (form.getChildAt(1) as CheckBox).isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.waitUntilResolved()
        assertEquals("手入力の名前", storedMeeting().title)
        assertTrue(storedMeeting().archived)
    }
}
