/*
 * Tests the meeting action store and policy against a fixed final result with two to-dos. The
 * first test goes through MeetingActionStore: drafting from the result, an edit, a reload from
 * disk, the event history's digest chain, refused tampering and the date-dependent views that
 * MeetingActionPolicy.list builds. The second calls MeetingActionPolicy directly with a fixed
 * actor and time, checking each conflict code a status change raises, manual creation, filtering
 * by due date and sort order. The result helper can swap the first segment's text, which the tests
 * use to make evidence stale.
 */
package ai.ogin.voice.actions

import ai.ogin.voice.finalresults.FinalProcessingScope
import ai.ogin.voice.finalresults.FinalReconcileReceipt
import ai.ogin.voice.finalresults.FinalResultStatus
import ai.ogin.voice.finalresults.FinalTodoItem
import ai.ogin.voice.finalresults.FinalTranscriptSegment
import ai.ogin.voice.finalresults.MobileFinalResult
import ai.ogin.voice.identity.AtomicLocalIdentityStore
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeetingActionLedgerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Also passed as an action id in the second test to provoke action_not_found.
     */
    private val meetingId = "01890a5d-ac96-7aaa-8bbb-000000000001"
    private val actor = "01890a5d-ac96-774b-bcce-b302099a8057"

    /** A final result with two to-dos, the second one's owner left for review as the extractor leaves it. */
    private fun result(firstSegmentText: String = "担当：田中が資料を送付する。") = MobileFinalResult(
        sessionId = "session-" + "1".repeat(32), meetingId = meetingId, sourceAudioSha256 = "c".repeat(64),
        engineId = "test_engine", engineRevision = "v1", createdAtEpochMs = 1_000,
        status = FinalResultStatus.REVIEW_REQUIRED, processingScope = FinalProcessingScope.FULL_AUDIO,
        processedAudioDurationMs = 60_000,
        segments = listOf(
            FinalTranscriptSegment("final-00001", 0, 20_000, firstSegmentText, "ja-JP"),
            FinalTranscriptSegment("final-00002", 20_000, 60_000, "会場を準備する必要があります。", "ja-JP"),
        ),
        summary = emptyList(), decisions = emptyList(),
        todos = listOf(
            FinalTodoItem("todo-1", "資料を送付する", "田中", "2026-12-20", listOf("final-00001")),
            FinalTodoItem("todo-2", "会場を準備する", "担当者を確認", null, listOf("final-00002")),
        ),
        reconcile = FinalReconcileReceipt.NO_LIVE,
    )

    /**
     * owner and due default to the first to-do's values, so a confirming change keeps them.
     */
    private fun change(status: MeetingActionStatus, owner: String? = "田中", due: String? = "2026-12-20") =
        MeetingActionChange("資料を送付する", "先方へ送る", owner, due, status, MeetingActionPriority.HIGH)

    @Test
    fun draftsFromAResultEditedKeepAVerifiedLedgerWhoseViewsFollowTheDates() {
        val store = MeetingActionStore(context)
        val current = result()
        // Each to-do becomes a DRAFT action whose evidence is the to-do's segment ids and whose
        // owner and due are kept as suggestion text.
        val drafted = store.refreshAiDrafts(current)
        assertEquals(setOf("資料を送付する", "会場を準備する"), drafted.actions.map { it.title }.toSet())
        assertEquals(setOf(MeetingActionStatus.DRAFT), drafted.actions.map { it.status }.toSet())
        val action = drafted.actions.single { it.title == "資料を送付する" }
        assertEquals(listOf("final-00001"), action.evidence.map { it.segmentId })
        assertEquals("田中" to "2026-12-20", action.suggestedOwnerText to action.suggestedDueText)
        // Refreshing the same revision drafts nothing twice.
        assertEquals(drafted, store.refreshAiDrafts(current))

        // The expected record version is 1 for a fresh draft; the update raises it to 2 and
        // records the local user as confirmer.
        store.update(current, action.actionId, 1, change(MeetingActionStatus.CONFIRMED), "担当と期限を確認")

        // A fresh store reads the ledger back; decoding re-checks the state hash and every digest chain.
        val ledger = MeetingActionStore(context).load()
        val edited = ledger.actions.single { it.actionId == action.actionId }
        assertEquals(2 to AtomicLocalIdentityStore(context).loadOrCreate().userId, edited.recordVersion to edited.confirmedBy)
        val history = store.history(action.actionId)
        // History is listed newest first.
        assertEquals(listOf("UPDATED", "CREATED"), history.map { it.eventType })
        // Chain rule: each event's before hash equals the after hash of the event before it.
        assertEquals(history[1].afterSha256, history[0].beforeSha256)
        // Each digest covers its record: an edited field breaks the action's chain, the event's hash and the evidence's.
        assertThrows(IllegalArgumentException::class.java) { MeetingActionLedger(ledger.actions.map { it.copy(description = "先方へ贈る") }, ledger.events) }
        // copy runs the constructor checks again, so a changed reason no longer matches the
        // event's stored hash.
        assertThrows(IllegalArgumentException::class.java) { history[0].copy(changeReason = "担当を確認") }
        assertThrows(IllegalArgumentException::class.java) { edited.evidence.single().copy(textSnapshot = "担当：田中が資料を郵送する。") }

        // Keys the listed views by title, as of the given day.
        fun view(today: String, of: MeetingActionLedger = ledger, from: MobileFinalResult = current) =
            MeetingActionPolicy.list(of, from, today = LocalDate.parse(today)).associateBy { it.action.title }
        // Due 2026-12-20 is not overdue on that day but is on the 21st, so only a due date before
        // today counts.
        assertEquals(false, view("2026-12-20").getValue("資料を送付する").overdue)
        assertEquals(true, view("2026-12-21").getValue("資料を送付する").overdue)
        // The first action's suggested owner is a name; the second's is the review text, which the
        // list flags as unassigned.
        assertEquals(false to true, view("2026-12-21").let { it.getValue("資料を送付する").ownerUnassigned to it.getValue("会場を準備する").ownerUnassigned })
        assertEquals(setOf(false), view("2026-12-21").values.map { it.staleEvidence }.toSet())
        // A new revision whose first segment was corrected leaves both actions on stale evidence.
        assertEquals(setOf(true), view("2026-12-21", from = result("担当：田中が資料を郵送する。")).values.map { it.staleEvidence }.toSet())
        // Version 2 is now the expected version; once DONE the action is no longer overdue even
        // past its due date.
        val done = store.update(current, action.actionId, 2, change(MeetingActionStatus.DONE), "送付済み")
        assertEquals(false, view("2026-12-21", of = done).getValue("資料を送付する").overdue)

        // A changed byte in the stored ledger is refused.
        val file = File(context.noBackupFilesDir, MeetingActionStore.FILE_NAME)
        // The file text is changed without its hashes, so loading it fails.
        file.writeText(file.readText().replace("先方へ送る", "先方へ贈る"))
        assertThrows(IllegalArgumentException::class.java) { MeetingActionStore(context).load() }
    }

    @Test
    fun statusChangesFollowTheRules() {
        val current = result()
        // No store is involved; the actor and time are fixed.
        var ledger = MeetingActionPolicy.refreshAiDrafts(MeetingActionLedger(), current, actor, nowEpochMs = 1_000)
        // Takes the first two drafted action ids, in to-do order.
        val (first, second) = ledger.actions.map { it.actionId }
        // Returns the exception's message, which carries the conflict code.
        fun conflict(block: () -> Unit) = assertThrows(MeetingActionConflictException::class.java, block).message

        assertEquals("action_not_found", conflict {
            MeetingActionPolicy.update(ledger, current, actor, meetingId, 1, change(MeetingActionStatus.CONFIRMED), "確認")
        })
        // A draft cannot go straight to DONE; it must be confirmed first.
        assertEquals("action_confirmation_required", conflict {
            MeetingActionPolicy.update(ledger, current, actor, first, 1, change(MeetingActionStatus.DONE), "完了")
        })
        // The changed first segment no longer matches the action's evidence, so confirming against
        // that result is refused.
        assertEquals("action_evidence_stale", conflict {
            MeetingActionPolicy.update(ledger, result("担当：田中が資料を郵送する。"), actor, first, 1, change(MeetingActionStatus.CONFIRMED), "確認")
        })
        // Discarding sets no confirmer and raises the version to 2.
        ledger = MeetingActionPolicy.update(ledger, current, actor, second, 1, change(MeetingActionStatus.DISCARDED, null, null), "不要")
        assertEquals(null, ledger.actions.single { it.actionId == second }.confirmedBy)
        // Expected version 1 is now out of date.
        assertEquals("action_version_conflict", conflict {
            MeetingActionPolicy.update(ledger, current, actor, second, 1, change(MeetingActionStatus.DISCARDED), "再送")
        })
        // With the right version, a discarded action still cannot go back to DRAFT.
        assertEquals("action_discarded", conflict {
            MeetingActionPolicy.update(ledger, current, actor, second, 2, change(MeetingActionStatus.DRAFT), "戻す")
        })

        // A manual action needs evidence from the result; it carries no AI source key.
        assertThrows(IllegalArgumentException::class.java) {
            // final-00009 is not a segment of the result, so the evidence check fails.
            MeetingActionPolicy.createManual(ledger, current, actor, "追加", "", null, null, MeetingActionPriority.LOW, "final-00009")
        }
        // The title is stored trimmed, and the due date puts this action inside the filter range
        // below.
        ledger = MeetingActionPolicy.createManual(ledger, current, actor, " 追加 ", "", null, "2026-12-24", MeetingActionPriority.LOW, "final-00002")
        val manual = ledger.actions.last()
        assertEquals(Triple("追加", MeetingActionSource.HUMAN, null), Triple(manual.title, manual.source, manual.sourceKey))
        // Only the manual action's due date, 2026-12-24, lies within 2026-12-22 to 2026-12-31.
        val dueInWeek = MeetingActionPolicy.list(ledger, current, MeetingActionFilter(dueFrom = LocalDate.parse("2026-12-22"), dueTo = LocalDate.parse("2026-12-31")))
        assertEquals(listOf(manual.actionId), dueInWeek.map { it.action.actionId })
        // The discarded action sorts last.
        assertEquals(second, MeetingActionPolicy.list(ledger, current).last().action.actionId)
    }
}
