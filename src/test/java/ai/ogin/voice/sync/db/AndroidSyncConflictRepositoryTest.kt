/*
 * Runs the full path of a metadata conflict under Robolectric on a worker thread. A local meeting
 * is reconciled into the history repository, and a revision and an operation are built against a
 * version the local head does not hold. The pair is encoded as a canonical JSON change batch and
 * imported through AndroidSyncProductBinding. The test then checks that conflict receipts cannot
 * be updated, lists and resolves the conflict through AndroidSyncConflictRepository, and reads the
 * meeting back to confirm the incoming title was applied.
 */
package ai.ogin.voice.sync.db

import ai.ogin.voice.history.db.MeetingHistoryRoomDatabase
import ai.ogin.voice.history.db.RoomMeetingHistoryOpenResult
import ai.ogin.voice.history.db.RoomMeetingHistoryRepository
import ai.ogin.voice.history.db.RoomMeetingHistoryResult
import ai.ogin.voice.history.db.onWorker
import ai.ogin.voice.history.db.sampleMeeting
import ai.ogin.voice.identity.AtomicLocalIdentityStore
import ai.ogin.voice.product.AndroidSyncProductBinding
import ai.ogin.voice.product.AndroidSyncProductImportResult
import ai.ogin.voice.product.AndroidSyncProductOperationOutcome
import ai.ogin.voice.sync.JsonValue
import ai.ogin.voice.sync.JsonValue.IntegerValue
import ai.ogin.voice.sync.JsonValue.StringValue
import ai.ogin.voice.sync.MeetingMetadataSyncRevision
import ai.ogin.voice.sync.SyncEntityKind
import ai.ogin.voice.sync.SyncOperation
import android.database.sqlite.SQLiteConstraintException
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidSyncConflictRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun importedConflictIsListedAndResolvedAndItsReceiptCannotBeEdited() = onWorker {
        // The meeting is reconciled into the history repository, which is closed by use before the
        // sync database is opened.
        val local = sampleMeeting()
        (RoomMeetingHistoryRepository.open(context) as RoomMeetingHistoryOpenResult.Ready).repository
            .use { it.reconcile(listOf(local)) }
        val workspaceId = AtomicLocalIdentityStore(context).loadOrCreate().workspaceId
        // The local meeting's sync head starts at version 0, so an edit built on version 1 conflicts.
        val revision = MeetingMetadataSyncRevision.create(
            workspaceId, local.meetingId, 2, "ab".repeat(32), "Remote title", archived = false,
        )
        val operation = SyncOperation.create(
            "0190f5a1-0000-7000-8000-000000000001", workspaceId, "0190f5a1-0000-7000-8000-000000000002", 1,
            SyncEntityKind.MEETING_METADATA, local.meetingId, 1, Instant.parse("2026-01-01T00:00:00Z"),
            revision.revisionSha256,
        )
        val database = MeetingHistoryRoomDatabase.open(context)
        // The batch as a whole is Accepted even though its one operation ends as a conflict.
        val imported = AndroidSyncProductBinding(database).importCanonicalHistory(
            workspaceId, batchJson(workspaceId, operation, revision), Instant.parse("2026-01-02T00:00:00Z"),
        ) as AndroidSyncProductImportResult.Accepted
        assertEquals(AndroidSyncProductOperationOutcome.CONFLICT, imported.operations.single().outcome)
        assertThrows(SQLiteConstraintException::class.java) {
            // An update that writes back the same value is still rejected with
            // SQLiteConstraintException, so receipt rows cannot be edited after import.
            database.openHelper.writableDatabase.execSQL("UPDATE sync_inbox_conflict_receipts SET reason = reason")
        }
        // Closed before the conflict repository opens its own access.
        database.close()

        AndroidSyncConflictRepository(context).use { conflicts ->
            val row = (conflicts.list() as SyncConflictPageResult.Success).page.items.single()
            assertEquals("Remote title", row.incomingTitle)
            assertEquals(local.title, row.localTitle)
            val resolved = conflicts.resolve(
                SyncConflictResolutionRequest(
                    row.operationId, row.incomingRevisionSha256, row.localRevisionSha256!!,
                    SyncConflictResolutionChoice.USE_INCOMING,
                ),
            ) as SyncConflictResolutionResult.Success
            assertEquals(SyncConflictResolutionOutcome.RESOLVED, resolved.outcome)
            // After resolving, the list returns no rows.
            assertEquals(emptyList<SyncConflictProjectionRow>(), (conflicts.list() as SyncConflictPageResult.Success).page.items)
        }
        val stored = (RoomMeetingHistoryRepository.open(context) as RoomMeetingHistoryOpenResult.Ready).repository
            .use { it.get(local.sessionId) as RoomMeetingHistoryResult.Success }
        // A fresh repository shows the incoming title stored for the meeting.
        assertEquals("Remote title", stored.value?.title)
    }

    /**
     * Builds a single-operation batch whose envelope fields are copied from the SyncOperation,
     * together with the revision's hash and canonical content, so the importer can check the
     * operation against its referenced revision.
     */
    private fun batchJson(workspaceId: String, operation: SyncOperation, revision: MeetingMetadataSyncRevision): String {
        fun cursor(token: String) = JsonValue.ObjectValue(mapOf("workspace_id" to StringValue(workspaceId), "token" to StringValue(token)))
        val envelope = JsonValue.ObjectValue(
            mapOf(
                "schema_version" to IntegerValue(1), "kind" to StringValue(operation.kind),
                "operation_id" to StringValue(operation.operationId), "origin_workspace_id" to StringValue(workspaceId),
                "origin_device_id" to StringValue(operation.originDeviceId), "device_sequence" to IntegerValue(operation.deviceSequence),
                "entity_kind" to StringValue(operation.entityKind.wireValue), "entity_id" to StringValue(operation.entityId),
                "base_version" to IntegerValue(operation.baseVersion), "result_version" to IntegerValue(operation.resultVersion),
                "occurred_at_utc" to StringValue(operation.occurredAtUtc), "tombstone" to JsonValue.BooleanValue(false),
                "payload_json" to StringValue(operation.payloadCanonicalJson!!), "payload_sha256" to StringValue(operation.payloadSha256),
                "operation_sha256" to StringValue(operation.operationSha256),
            ),
        )
        val batch = JsonValue.ObjectValue(
            mapOf(
                "schema_version" to IntegerValue(1), "kind" to StringValue("ogin_sync_change_batch"),
                "workspace_id" to StringValue(workspaceId), "cursor_before" to cursor("AAAA"), "cursor_after" to cursor("AAAB"),
                "has_more" to JsonValue.BooleanValue(false), "operations" to JsonValue.ArrayValue(listOf(envelope)),
                "revisions" to JsonValue.ArrayValue(
                    listOf(
                        JsonValue.ObjectValue(
                            mapOf("revision_sha256" to StringValue(revision.revisionSha256), "content_json" to StringValue(revision.canonicalJson)),
                        ),
                    ),
                ),
            ),
        )
        // The batch is written out with appendCanonical, the same canonical encoding used for the
        // other JSON values here.
        return buildString { batch.appendCanonical(this) }
    }
}
