/*
 * Exercises MeetingDetailActivity under Robolectric against meetings that MeetingFixtures writes
 * through the app's stores. The tests cover renaming, archiving, showing and confirming the final
 * result, sharing text and the audio package, the per-meeting audio sync choice, creating and
 * changing meeting actions, and a link that names no stored meeting. The screen's text and stored
 * state change only after later looper turns, so every check that follows an action runs inside
 * waitFor. Stored state is read back through a separate MeetingHistoryStore. Shared content is
 * read by unwrapping the chooser intent the activity starts.
 */
package ai.ogin.voice.history

import ai.ogin.voice.R
import ai.ogin.voice.actions.MeetingActionStatus
import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.history.MeetingFixtures.Companion.waitFor
import ai.ogin.voice.history.db.onWorker
import ai.ogin.voice.product.AndroidMeetingAudioSyncChoice
import ai.ogin.voice.product.AndroidMeetingAudioSyncPreferenceStore
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeetingDetailActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val fixtures = MeetingFixtures(context)

    /**
     * The screen counts as ready once the title field is filled, which shows that the meeting has
     * loaded.
     */
    private fun open(meetingId: String): MeetingDetailActivity {
        val activity = Robolectric.buildActivity(
            MeetingDetailActivity::class.java,
            MeetingDetailActivity.intent(context, meetingId),
        ).setup().get()
        waitFor { activity.findViewById<EditText>(R.id.meetingDetailTitleInput).text.isNotEmpty() }
        return activity
    }

    /**
     * A fresh store on each call reads the database as it stands now. refresh runs through
     * onWorker, and single() requires exactly one record for the session.
     */
    private fun stored(sessionId: String): MeetingHistoryRecord =
        MeetingHistoryStore(context).let { store ->
            onWorker { store.refresh() }.records.single { it.sessionId == sessionId }.also { store.close() }
        }

    /**
     * performClick returns true only when a click listener is attached, so this also asserts that
     * the button is wired up.
     */
    private fun MeetingDetailActivity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    private fun MeetingDetailActivity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

    /** The chooser's inner intent, once one has been started. */
    private fun MeetingDetailActivity.shared(): Intent {
        var started: Intent? = null
        // nextStartedActivity hands back each started intent once, so it is polled until the share
        // has actually been started.
        waitFor { started = shadowOf(this).nextStartedActivity; started != null }
        // Shares must go through a chooser; the intent meant for the target app travels as the
        // chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun renamesTheMeeting() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open(meeting.meetingId)
        activity.findViewById<EditText>(R.id.meetingDetailTitleInput).setText("四半期レビュー")
        activity.click(R.id.meetingDetailSaveTitleButton)
        // The database is polled because the rename is stored after the click returns.
        waitFor { stored(meeting.sessionId).title == "四半期レビュー" }

        // A blank title is refused: the field shows an error, and the stored title keeps its
        // previous value.
        activity.findViewById<EditText>(R.id.meetingDetailTitleInput).setText("   ")
        activity.click(R.id.meetingDetailSaveTitleButton)
        waitFor { activity.findViewById<EditText>(R.id.meetingDetailTitleInput).error != null }
        assertEquals("四半期レビュー", stored(meeting.sessionId).title)
    }

    @Test
    fun archivesAndRestoresTheMeeting() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open(meeting.meetingId)
        activity.click(R.id.meetingDetailArchiveButton)
        // The button's label names the opposite action, so its text tells which state has been
        // stored.
        waitFor { activity.textOf(R.id.meetingDetailArchiveButton) == "履歴へ戻す" }
        assertTrue(stored(meeting.sessionId).archived)
        activity.click(R.id.meetingDetailArchiveButton)
        waitFor { activity.textOf(R.id.meetingDetailArchiveButton) == "アーカイブ" }
        assertEquals(false, stored(meeting.sessionId).archived)
    }

    @Test
    fun showsSharesAndConfirmsTheFinalResult() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open(meeting.meetingId)
        activity.click(R.id.meetingDetailExpandFinalButton)
        waitFor { activity.findViewById<View>(R.id.meetingDetailFinalExpanded).visibility == View.VISIBLE }
        // Segments show a start–end range; seg-1 runs from 0 to 30,000 ms, shown as 00:00–00:30.
        assertTrue(activity.textOf(R.id.meetingDetailFinalTranscript).contains("[00:00–00:30] 予算は来月までに確定します"))
        // The fixture's to-do owner and due date appear on the to-do's line.
        assertTrue(activity.textOf(R.id.meetingDetailFinalTodos).contains("担当: 佐藤 / 期限: 2027-01-15"))

        activity.click(R.id.meetingDetailShareFinalButton)
        val text = activity.shared().getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text puts each section under a heading with bulleted items, and carries the
        // local link back to this meeting.
        assertTrue(text.contains("## 決定事項\n・予算は来月確定"))
        assertTrue(text.contains(MeetingLocalLink.create(meeting.meetingId).toASCIIString()))

        activity.click(R.id.meetingDetailConfirmFinalButton)
        // Confirming asks first, and only the dialog's positive button records the review.
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { stored(meeting.sessionId).finalResultStatus == FinalResultStatus.READY }
        // Once confirmed, the confirm button is disabled so the result cannot be confirmed twice
        // from this screen.
        waitFor { !activity.findViewById<Button>(R.id.meetingDetailConfirmFinalButton).isEnabled }
        // The opened panel shows the confirmed state without the screen being opened again.
        waitFor { activity.textOf(R.id.meetingDetailFinalTranscript).startsWith("【内容確認済み】") }
    }

    @Test
    fun sharesTheVerifiedTranscriptPreview() {
        // Without a final result, the transcript share falls back to the on-device preview, marked
        // as not yet reviewed and ending with the fixture's transcript text.
        val meeting = fixtures.completeMeeting(1_780_000_000_000, withFinalResult = false)
        val activity = open(meeting.meetingId)
        activity.click(R.id.meetingDetailShareTranscriptButton)
        val shared = activity.shared()
        assertEquals("text/plain", shared.type)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("【端末内文字起こしプレビュー / 確認前の内容です】\n来月の予算について話し合いました"))
    }

    @Test
    fun sharesTheAudioPackageThroughTheProvider() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open(meeting.meetingId)
        activity.click(R.id.meetingDetailShareAudioButton)
        val shared = activity.shared()
        assertEquals("application/zip", shared.type)
        // The receiving app gets temporary read access to the content URI instead of a file path.
        assertTrue(shared.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val handoff = File(meeting.handoffPackagePath!!)
        // Querying the provider for the shared URI must report the handoff file's own name and
        // byte count in the OpenableColumns.
        context.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals(handoff.name, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(handoff.length(), cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun choosesAudioSyncForThisMeeting() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open(meeting.meetingId)
        // Text only is checked for a meeting that has no saved sync choice.
        assertTrue(activity.findViewById<RadioButton>(R.id.meetingDetailAudioSyncTextOnly).isChecked)
        // A radio button reports no click listener; the group's change listener does the work.
        activity.findViewById<RadioButton>(R.id.meetingDetailAudioSyncOnDemand).performClick()
        // The choice is saved at once, keyed by the meeting id.
        assertEquals(
            AndroidMeetingAudioSyncChoice.AUDIO_EXPLICIT_OPT_IN,
            AndroidMeetingAudioSyncPreferenceStore(context).load(meeting.meetingId),
        )
        // With no destination configured, the status says so and the queue button stays disabled.
        assertTrue(activity.textOf(R.id.meetingDetailAudioSyncStatus).contains("接続先未設定"))
        assertEquals(false, activity.findViewById<Button>(R.id.meetingDetailAudioSyncQueueButton).isEnabled)
    }

    @Test
    fun createsAndRefreshesMeetingActions() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open(meeting.meetingId)
        val actions = activity.findViewById<LinearLayout>(R.id.meetingDetailActionsContainer)
        // Each action row is a TextView; joining their texts lets one contains() check match text
        // that spans rows.
        fun listed() = (0 until actions.childCount).joinToString("\n") { (actions.getChildAt(it) as TextView).text }

        activity.click(R.id.meetingDetailCreateActionButton)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The create form's first two children are the title field and the owner field.
        val form = shadowOf(dialog).view as ViewGroup
        (form.getChildAt(0) as EditText).setText("会議室を予約する")
        (form.getChildAt(1) as EditText).setText("田中")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A new action starts as a draft with normal priority and no due date.
        waitFor { listed().contains("・会議室を予約する（下書き / 優先度 通常）\n  担当: 田中 / 期限: 未設定") }

        // Refreshing adds an action drafted from the fixture's to-do, and the hand-made action
        // stays.
        activity.click(R.id.meetingDetailRefreshActionDraftsButton)
        waitFor { listed().contains("見積もりを送る") }
        assertTrue(listed().contains("会議室を予約する"))
    }

    @Test
    fun changesADraftActionThroughItsRowAndShowsItsHistory() {
        val meeting = fixtures.completeMeeting(1_780_000_000_000)
        val activity = open(meeting.meetingId)
        val actions = activity.findViewById<LinearLayout>(R.id.meetingDetailActionsContainer)
        // Gives empty text while the container has no first row yet, so waitFor can keep polling.
        fun row() = (actions.getChildAt(0) as TextView?)?.text ?: ""
        activity.click(R.id.meetingDetailRefreshActionDraftsButton)
        waitFor { row().startsWith("・見積もりを送る（下書き / 優先度 通常）") }
        // The ToDo's owner and due date stand beside the unset fields as suggestions.
        assertTrue(row().endsWith("担当: 未割り当て（候補: 佐藤） / 期限: 未設定（候補: 2027-01-15）"))

        /** Opens the row's change dialog: the dialog and its form, whose first line lists the past changes. */
        fun openRow(): Pair<AlertDialog, ViewGroup> {
            // Remembering the previous dialog keeps waitFor from matching a dialog left over from
            // an earlier change.
            val before = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(actions.getChildAt(0).performClick())
            waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it !== before && it.isShowing } }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            return dialog to (shadowOf(dialog).view as ViewGroup).getChildAt(0) as ViewGroup
        }
        // Form children by index: 2 is the owner, 4 the status spinner whose entries follow
        // MeetingActionStatus order, and 6 the reason.
        fun change(status: MeetingActionStatus, reason: String, owner: String? = null) {
            val (dialog, form) = openRow()
            owner?.let { (form.getChildAt(2) as EditText).setText(it) }
            (form.getChildAt(4) as Spinner).setSelection(status.ordinal)
            (form.getChildAt(6) as EditText).setText(reason)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        // A draft must be confirmed before it is done: the ledger refuses, and nothing changes.
        change(MeetingActionStatus.DONE, "完了にする")
        // The refusal comes as a new dialog whose message holds the error code, and the row still
        // shows a draft afterwards.
        waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it.isShowing && shadowOf(it).message.contains("action_confirmation_required") } }
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        assertTrue(row().startsWith("・見積もりを送る（下書き"))

        change(MeetingActionStatus.CONFIRMED, "担当を確認", owner = "佐藤")
        // Setting the owner clears its suggestion, while the unset due date keeps showing its
        // suggestion.
        waitFor { row().startsWith("・見積もりを送る（確認済み / 優先度 通常）\n  担当: 佐藤 / 期限: 未設定（候補: 2027-01-15）") }
        change(MeetingActionStatus.DONE, "送付済み")
        waitFor { row().startsWith("・見積もりを送る（完了") }
        // The history's first line is a heading and is dropped; the remaining entries run newest
        // first.
        val history = (openRow().second.getChildAt(0) as TextView).text.lines().drop(1)
        // Each entry loses its first two space-separated fields, leaving the version and reason.
        // v1 is the entry written when the draft was extracted from the final result.
        assertEquals(listOf("v3 送付済み", "v2 担当を確認", "v1 現在版の会議後結果から下書きを抽出"), history.map { it.substringAfter(" ").substringAfter(" ") })
    }

    @Test
    fun reportsALinkThatNamesNoMeetingOnThisDevice() {
        // A stored meeting exists, so the warning can only come from the id not matching one.
        fixtures.completeMeeting(1_780_000_000_000)
        // The id is well formed but belongs to no fixture, so the screen opens and shows a warning
        // instead of a meeting.
        val activity = Robolectric.buildActivity(
            MeetingDetailActivity::class.java,
            MeetingDetailActivity.intent(context, "0190a1b2-c3d4-7e5f-8a9b-0c1d2e3f4a5b"),
        ).setup().get()
        waitFor { activity.findViewById<View>(R.id.meetingDetailWarning).visibility == View.VISIBLE }
        assertTrue(activity.textOf(R.id.meetingDetailWarning).startsWith("この会議はこの端末に見つかりません"))
    }
}
