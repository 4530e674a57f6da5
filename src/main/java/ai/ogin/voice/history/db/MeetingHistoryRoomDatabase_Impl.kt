/*
 * Defines the SQLite schema of one Room database that holds both meeting history and sync state,
 * and attaches the two data-access objects to it. Room drives everything through the open delegate
 * built in createOpenDelegate. On a new file it runs createAllTables. On every open it turns on
 * foreign keys and starts invalidation tracking. After opening or migrating it compares the live
 * schema with onValidateSchema. The table list appears in five places (CREATE statements, expected
 * TableInfo records, the drop list, the invalidation tracker and the clear list), and a schema
 * change must update all of them together.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.sync.db.SyncRoomDao
import ai.ogin.voice.sync.db.SyncRoomDao_Impl
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MeetingHistoryRoomDatabase_Impl : MeetingHistoryRoomDatabase() {
  /**
   * Built on the first call to meetingHistory() and reused after that. The DAO receives this
   * database, so its queries run on this database's connections. Kotlin's lazy is synchronized by
   * default, so two threads making the first call at the same moment still get one shared
   * instance.
   */
  private val _meetingHistoryRoomDao: Lazy<MeetingHistoryRoomDao> = lazy {
    MeetingHistoryRoomDao_Impl(this)
  }

  /**
   * Same pattern for the sync DAO: a single instance, created on the first sync() call and
   * returned on every later call.
   */
  private val _syncRoomDao: Lazy<SyncRoomDao> = lazy { SyncRoomDao_Impl(this) }

  /**
   * Room calls this while it sets the database up. The returned delegate handles table creation,
   * the open and migration hooks, and schema validation for the connections Room opens.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 6 is the schema version recorded in the file. The first string must equal the value that
    // createAllTables writes into room_master_table, because Room compares the stored value with
    // it on open. If tables change but the version and this string do not, or the string changes
    // only here, the existing file no longer matches and opening fails.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "5f4b1ff157a4c3e59048fdbcf3a63c5f", "2302547663c92c15be3f2f01d5068ed0") {
      // Runs when Room builds the schema in a new file, and again after dropAllTables during a
      // destructive rebuild. Every statement uses IF NOT EXISTS, and referenced tables are created
      // before the tables that point at them. Each statement must stay in step with the matching
      // expectation in onValidateSchema, or the next open fails validation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each meeting row is keyed by session_id alone, and meeting_id is a second identity that
        // the next index keeps unique per workspace. Start time, input details, previews and
        // hashes are nullable and may be missing. The counts, archived, the version fields and the
        // timestamps other than started_at_epoch_ms are NOT NULL and must always be written.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meetings` (`session_id` TEXT NOT NULL, `meeting_id` TEXT NOT NULL, `workspace_id` TEXT NOT NULL, `origin_device_id` TEXT NOT NULL, `title` TEXT NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `started_at_epoch_ms` INTEGER, `duration_ms` INTEGER NOT NULL, `input_name` TEXT, `input_transport` TEXT, `status` TEXT NOT NULL, `transcript_preview` TEXT, `transcript_locale` TEXT, `transcript_revision_kind` TEXT, `final_result_status` TEXT, `final_transcript_preview` TEXT, `final_summary_preview` TEXT, `final_decision_count` INTEGER NOT NULL, `final_todo_count` INTEGER NOT NULL, `final_revision_sha256` TEXT, `final_result_sha256` TEXT, `source_fingerprint_sha256` TEXT, `archived` INTEGER NOT NULL, `metadata_version` INTEGER NOT NULL, `metadata_revision_sha256` TEXT NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`session_id`))")
        // Because this index is UNIQUE, inserting a second session whose meeting_id is already
        // used in the same workspace fails with a constraint error. The same meeting_id in two
        // different workspaces is allowed.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_meetings_workspace_id_meeting_id` ON `meetings` (`workspace_id`, `meeting_id`)")
        // Lets lookups that fix workspace_id read rows in updated_at_epoch_ms order straight from
        // the index, with no separate sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meetings_workspace_id_updated_at_epoch_ms` ON `meetings` (`workspace_id`, `updated_at_epoch_ms`)")
        // Column order matters. A query that fixes workspace_id and archived can walk
        // started_at_epoch_ms, with created_at_epoch_ms breaking ties, directly from this index. A
        // filter on archived alone, without workspace_id, cannot use it because workspace_id is
        // the leading column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meetings_workspace_id_archived_started_at_epoch_ms_created_at_epoch_ms` ON `meetings` (`workspace_id`, `archived`, `started_at_epoch_ms`, `created_at_epoch_ms`)")
        // Supports lookups that fix both workspace_id and status. The index is not unique, so any
        // number of meetings may share a status.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meetings_workspace_id_status` ON `meetings` (`workspace_id`, `status`)")
        // Allows one artifact per (session_id, kind). Deleting a meeting also deletes its
        // artifacts through CASCADE. Because the key is DEFERRABLE INITIALLY DEFERRED, the parent
        // check runs at commit, so one transaction may write an artifact before its meeting as
        // long as the meeting exists when the transaction ends.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meeting_artifacts` (`session_id` TEXT NOT NULL, `kind` TEXT NOT NULL, `root` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `byte_count` INTEGER NOT NULL, `sha256` TEXT NOT NULL, PRIMARY KEY(`session_id`, `kind`), FOREIGN KEY(`session_id`) REFERENCES `meetings`(`session_id`) ON UPDATE NO ACTION ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)")
        // Indexes session_id on its own. SQLite uses such a child-side index to find artifacts
        // when a meetings row is deleted or its rows are cascaded.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meeting_artifacts_session_id` ON `meeting_artifacts` (`session_id`)")
        // Within one session, two artifacts cannot point at the same root and relative_path, even
        // when their kinds differ. A second row with the same path fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_meeting_artifacts_session_id_root_relative_path` ON `meeting_artifacts` (`session_id`, `root`, `relative_path`)")
        // This index is not unique, so several artifact rows, in the same session or in different
        // ones, may carry the same sha256.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meeting_artifacts_sha256` ON `meeting_artifacts` (`sha256`)")
        // Holds one bootstrap progress row per (workspace_id, bootstrap_key). Only phase, attempt
        // and updated_at_epoch_ms are required. The source_* fields, started_at_epoch_ms and
        // failure_code may stay null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_bootstrap_state` (`workspace_id` TEXT NOT NULL, `bootstrap_key` TEXT NOT NULL, `phase` TEXT NOT NULL, `attempt` INTEGER NOT NULL, `source_present` INTEGER, `source_schema_version` INTEGER, `source_sha256` TEXT, `started_at_epoch_ms` INTEGER, `updated_at_epoch_ms` INTEGER NOT NULL, `failure_code` TEXT, PRIMARY KEY(`workspace_id`, `bootstrap_key`))")
        // A receipt can exist only for a (workspace_id, bootstrap_key) pair that also has a state
        // row. The deferred check lets receipt and state be written in either order within one
        // transaction. ON DELETE RESTRICT blocks deleting a state row that still has a receipt,
        // and SQLite applies RESTRICT at the moment of the delete, not at commit.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `history_bootstrap_receipts` (`workspace_id` TEXT NOT NULL, `bootstrap_key` TEXT NOT NULL, `source_present` INTEGER NOT NULL, `source_schema_version` INTEGER, `source_sha256` TEXT, `source_record_count` INTEGER NOT NULL, `imported_record_count` INTEGER NOT NULL, `rejected_record_count` INTEGER NOT NULL, `completed_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`workspace_id`, `bootstrap_key`), FOREIGN KEY(`workspace_id`, `bootstrap_key`) REFERENCES `history_bootstrap_state`(`workspace_id`, `bootstrap_key`) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)")
        // Keyed by (workspace_id, meeting_id, metadata_version), so each version number occurs
        // once per meeting. session_id links to meetings with RESTRICT. As a result, a meeting
        // that has revisions cannot be deleted until its revisions are gone, even though its
        // artifacts would simply cascade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `meeting_metadata_revisions` (`workspace_id` TEXT NOT NULL, `meeting_id` TEXT NOT NULL, `metadata_version` INTEGER NOT NULL, `revision_sha256` TEXT NOT NULL, `origin_device_id` TEXT NOT NULL, `session_id` TEXT NOT NULL, `title` TEXT NOT NULL, `archived` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`workspace_id`, `meeting_id`, `metadata_version`), FOREIGN KEY(`session_id`) REFERENCES `meetings`(`session_id`) ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED)")
        // Unique across the whole table, not per workspace: a given revision_sha256 can be stored
        // only once no matter which workspace it belongs to.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_meeting_metadata_revisions_revision_sha256` ON `meeting_metadata_revisions` (`revision_sha256`)")
        // Index on session_id, used for revision lookups by session and for the foreign-key check
        // when a meetings row is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meeting_metadata_revisions_session_id` ON `meeting_metadata_revisions` (`session_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version` ON `meeting_metadata_revisions` (`workspace_id`, `meeting_id`, `metadata_version`)")
        // Keeps one counter per (workspace_id, device_id). last_sequence is NOT NULL, so a row can
        // exist only once a value is known for it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_device_sequences` (`workspace_id` TEXT NOT NULL, `device_id` TEXT NOT NULL, `last_sequence` INTEGER NOT NULL, PRIMARY KEY(`workspace_id`, `device_id`))")
        // Holds outgoing operations, keyed by operation_id alone. payload_json may be null but
        // payload_sha256 may not, so every row carries a payload hash even when no payload text is
        // stored. tombstone, kind and schema_version are required on every row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_operations` (`operation_id` TEXT NOT NULL, `origin_workspace_id` TEXT NOT NULL, `origin_device_id` TEXT NOT NULL, `device_sequence` INTEGER NOT NULL, `entity_kind` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `base_version` INTEGER NOT NULL, `result_version` INTEGER NOT NULL, `occurred_at_utc` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `payload_json` TEXT, `payload_sha256` TEXT NOT NULL, `operation_sha256` TEXT NOT NULL, `kind` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, PRIMARY KEY(`operation_id`))")
        // A device's sequence number may be used at most once per origin workspace. For example,
        // inserting device_sequence 7 twice for the same workspace and device fails on this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_operations_origin_workspace_id_origin_device_id_device_sequence` ON `sync_operations` (`origin_workspace_id`, `origin_device_id`, `device_sequence`)")
        // Lets lookups for one entity in one origin workspace read its operations in
        // result_version order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_operations_origin_workspace_id_entity_kind_entity_id_result_version` ON `sync_operations` (`origin_workspace_id`, `entity_kind`, `entity_id`, `result_version`)")
        // Allows one outbox state row per operation. This foreign key is not deferrable, so the
        // sync_operations row must already exist when its state row is inserted. RESTRICT blocks
        // deleting an operation that still has outbox state.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox_state` (`operation_id` TEXT NOT NULL, `status` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `next_attempt_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, `terminal_reason` TEXT, PRIMARY KEY(`operation_id`), FOREIGN KEY(`operation_id`) REFERENCES `sync_operations`(`operation_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Serves scans that pick rows by status and walk them in next_attempt_at_epoch_ms order,
        // with operation_id as a stable tie-breaker when two rows share a time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_state_status_next_attempt_at_epoch_ms_operation_id` ON `sync_outbox_state` (`status`, `next_attempt_at_epoch_ms`, `operation_id`)")
        // Incoming operations have the same columns as sync_operations, but the key is
        // (origin_workspace_id, operation_id). The same operation_id may therefore be stored once
        // for each origin workspace.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_operations` (`origin_workspace_id` TEXT NOT NULL, `operation_id` TEXT NOT NULL, `origin_device_id` TEXT NOT NULL, `device_sequence` INTEGER NOT NULL, `entity_kind` TEXT NOT NULL, `entity_id` TEXT NOT NULL, `base_version` INTEGER NOT NULL, `result_version` INTEGER NOT NULL, `occurred_at_utc` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `payload_json` TEXT, `payload_sha256` TEXT NOT NULL, `operation_sha256` TEXT NOT NULL, `kind` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, PRIMARY KEY(`origin_workspace_id`, `operation_id`))")
        // As with outgoing operations, a (workspace, device, device_sequence) triple may appear
        // only once among received operations. A second copy with the same triple fails even if
        // its operation_id differs.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_inbox_operations_origin_workspace_id_origin_device_id_device_sequence` ON `sync_inbox_operations` (`origin_workspace_id`, `origin_device_id`, `device_sequence`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_operations_origin_workspace_id_entity_kind_entity_id_result_version` ON `sync_inbox_operations` (`origin_workspace_id`, `entity_kind`, `entity_id`, `result_version`)")
        // Stores the inbox status of each received operation. Its workspace_id column maps onto
        // origin_workspace_id in sync_inbox_operations, so a state row's workspace is the
        // operation's origin workspace. The foreign key is immediate, so the operation row has to
        // be inserted first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_state` (`workspace_id` TEXT NOT NULL, `operation_id` TEXT NOT NULL, `status` TEXT NOT NULL, `terminal_reason` TEXT, PRIMARY KEY(`workspace_id`, `operation_id`), FOREIGN KEY(`workspace_id`, `operation_id`) REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Supports listing one workspace's inbox entries that have a given status, in operation_id
        // order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_state_workspace_id_status_operation_id` ON `sync_inbox_state` (`workspace_id`, `status`, `operation_id`)")
        // Allows at most one receipt per received operation, and the receipt can be written only
        // after the operation row exists. received_at_utc is stored as text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_receipts` (`workspace_id` TEXT NOT NULL, `operation_id` TEXT NOT NULL, `operation_sha256` TEXT NOT NULL, `received_at_utc` TEXT NOT NULL, PRIMARY KEY(`workspace_id`, `operation_id`), FOREIGN KEY(`workspace_id`, `operation_id`) REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Orders a workspace's receipts by the received_at_utc text, then by operation_id. Text
        // sorts character by character, so this matches time order only while every timestamp uses
        // one fixed-width format.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_receipts_workspace_id_received_at_utc_operation_id` ON `sync_inbox_receipts` (`workspace_id`, `received_at_utc`, `operation_id`)")
        // Holds the metadata revision carried by one received operation, keyed like that
        // operation. Unlike the accepted-revision table below, base_revision_sha256 is NOT NULL
        // here, so every incoming revision must name a base.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_meeting_metadata_revisions` (`workspace_id` TEXT NOT NULL, `operation_id` TEXT NOT NULL, `meeting_id` TEXT NOT NULL, `metadata_version` INTEGER NOT NULL, `revision_sha256` TEXT NOT NULL, `base_revision_sha256` TEXT NOT NULL, `title` TEXT NOT NULL, `archived` INTEGER NOT NULL, `canonical_json` TEXT NOT NULL, PRIMARY KEY(`workspace_id`, `operation_id`), FOREIGN KEY(`workspace_id`, `operation_id`) REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Lookup by revision hash within a workspace. The index is not unique, so the same
        // revision hash may arrive in more than one operation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_meeting_metadata_revisions_workspace_id_revision_sha256` ON `sync_inbox_meeting_metadata_revisions` (`workspace_id`, `revision_sha256`)")
        // Lets lookups for one meeting read its incoming revisions in metadata_version order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version` ON `sync_inbox_meeting_metadata_revisions` (`workspace_id`, `meeting_id`, `metadata_version`)")
        // Accepted revisions are keyed by (workspace_id, revision_sha256), so each hash is stored
        // once per workspace. base_revision_sha256 may be null here. The table has no foreign
        // keys, so its rows do not depend on inbox or meetings rows existing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_meeting_metadata_revisions` (`workspace_id` TEXT NOT NULL, `revision_sha256` TEXT NOT NULL, `meeting_id` TEXT NOT NULL, `metadata_version` INTEGER NOT NULL, `base_revision_sha256` TEXT, `title` TEXT NOT NULL, `archived` INTEGER NOT NULL, `canonical_json` TEXT NOT NULL, PRIMARY KEY(`workspace_id`, `revision_sha256`))")
        // Lets lookups for one meeting's accepted revisions read them in metadata_version order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version` ON `sync_meeting_metadata_revisions` (`workspace_id`, `meeting_id`, `metadata_version`)")
        // Holds one head per (workspace_id, meeting_id). A head records two separate pairs,
        // sync_version with revision_sha256 and projection_version with
        // projection_revision_sha256, and all four columns are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_meeting_metadata_heads` (`workspace_id` TEXT NOT NULL, `meeting_id` TEXT NOT NULL, `sync_version` INTEGER NOT NULL, `revision_sha256` TEXT NOT NULL, `projection_version` INTEGER NOT NULL, `projection_revision_sha256` TEXT NOT NULL, PRIMARY KEY(`workspace_id`, `meeting_id`))")
        // This index is not unique, so several meetings in one workspace may have the same head
        // revision hash.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_meeting_metadata_heads_workspace_id_revision_sha256` ON `sync_meeting_metadata_heads` (`workspace_id`, `revision_sha256`)")
        // A receipt for applying one received operation. It is keyed like the inbox and tied to
        // its operation row by an immediate foreign key. It records the base and result versions
        // and the projection version and hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_apply_receipts` (`workspace_id` TEXT NOT NULL, `operation_id` TEXT NOT NULL, `operation_sha256` TEXT NOT NULL, `revision_sha256` TEXT NOT NULL, `base_version` INTEGER NOT NULL, `result_version` INTEGER NOT NULL, `projection_version` INTEGER NOT NULL, `projection_revision_sha256` TEXT NOT NULL, `applied_at_utc` TEXT NOT NULL, PRIMARY KEY(`workspace_id`, `operation_id`), FOREIGN KEY(`workspace_id`, `operation_id`) REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Orders a workspace's apply receipts by the applied_at_utc text, then by operation_id. As
        // with the other *_utc columns, this is ordering on text.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_apply_receipts_workspace_id_applied_at_utc_operation_id` ON `sync_inbox_apply_receipts` (`workspace_id`, `applied_at_utc`, `operation_id`)")
        // A receipt for a conflicting received operation. The incoming hash and versions are
        // required. The local_* and observed_* columns are nullable, so a conflict can be recorded
        // even when no local version or projection was present. The receipt can be written only
        // after its sync_inbox_operations row exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_conflict_receipts` (`workspace_id` TEXT NOT NULL, `operation_id` TEXT NOT NULL, `reason` TEXT NOT NULL, `operation_sha256` TEXT NOT NULL, `incoming_revision_sha256` TEXT NOT NULL, `incoming_base_version` INTEGER NOT NULL, `incoming_result_version` INTEGER NOT NULL, `local_version` INTEGER, `local_revision_sha256` TEXT, `recorded_at_utc` TEXT NOT NULL, `observed_meeting_status` TEXT, `observed_projection_version` INTEGER, `observed_projection_revision_sha256` TEXT, PRIMARY KEY(`workspace_id`, `operation_id`), FOREIGN KEY(`workspace_id`, `operation_id`) REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_conflict_receipts_workspace_id_recorded_at_utc_operation_id` ON `sync_inbox_conflict_receipts` (`workspace_id`, `recorded_at_utc`, `operation_id`)")
        // Records the resolution of a conflict receipt, at most one per conflict because of the
        // shared key. Its foreign key points at sync_inbox_conflict_receipts instead of the inbox,
        // so inserts must go in the order inbox operation, then conflict receipt, then resolution.
        // RESTRICT blocks removing a conflict receipt once it has been resolved.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_inbox_conflict_resolution_receipts` (`workspace_id` TEXT NOT NULL, `operation_id` TEXT NOT NULL, `choice` TEXT NOT NULL, `actor_id` TEXT NOT NULL, `incoming_revision_sha256` TEXT NOT NULL, `local_revision_sha256` TEXT NOT NULL, `selected_title` TEXT NOT NULL, `selected_archived` INTEGER NOT NULL, `result_operation_id` TEXT NOT NULL, `result_operation_sha256` TEXT NOT NULL, `result_revision_sha256` TEXT NOT NULL, `resolved_at_utc` TEXT NOT NULL, PRIMARY KEY(`workspace_id`, `operation_id`), FOREIGN KEY(`workspace_id`, `operation_id`) REFERENCES `sync_inbox_conflict_receipts`(`workspace_id`, `operation_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_inbox_conflict_resolution_receipts_workspace_id_resolved_at_utc_operation_id` ON `sync_inbox_conflict_resolution_receipts` (`workspace_id`, `resolved_at_utc`, `operation_id`)")
        // Because this index is UNIQUE, one result_operation_id cannot appear in two resolutions,
        // even across workspaces.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_inbox_conflict_resolution_receipts_result_operation_id` ON `sync_inbox_conflict_resolution_receipts` (`result_operation_id`)")
        // Keyed by workspace_id alone, so each workspace has at most one feed cursor row.
        // last_batch_sha256 is the only nullable column. local_position is required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_feed_cursors` (`workspace_id` TEXT NOT NULL, `cursor_token` TEXT NOT NULL, `cursor_sha256` TEXT NOT NULL, `initial_cursor_sha256` TEXT NOT NULL, `last_batch_sha256` TEXT, `local_position` INTEGER NOT NULL, PRIMARY KEY(`workspace_id`))")
        // Allows one receipt per batch hash per workspace. previous_batch_sha256 may be null. The
        // counts and has_more are required on every row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_feed_batch_receipts` (`workspace_id` TEXT NOT NULL, `batch_sha256` TEXT NOT NULL, `cursor_before_sha256` TEXT NOT NULL, `cursor_after_sha256` TEXT NOT NULL, `previous_batch_sha256` TEXT, `local_position` INTEGER NOT NULL, `operation_count` INTEGER NOT NULL, `revision_count` INTEGER NOT NULL, `has_more` INTEGER NOT NULL, PRIMARY KEY(`workspace_id`, `batch_sha256`))")
        // Together with the next two indexes, this makes a workspace's batches form a single
        // chain. Each cursor_before_sha256, each cursor_after_sha256 and each local_position can
        // belong to only one batch. Recording a second batch that starts from an already used
        // cursor fails with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_feed_batch_receipts_workspace_id_cursor_before_sha256` ON `sync_feed_batch_receipts` (`workspace_id`, `cursor_before_sha256`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_feed_batch_receipts_workspace_id_cursor_after_sha256` ON `sync_feed_batch_receipts` (`workspace_id`, `cursor_after_sha256`)")
        // local_position must also be distinct per workspace. For example, two receipts at
        // position 3 in the same workspace cannot coexist.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_feed_batch_receipts_workspace_id_local_position` ON `sync_feed_batch_receipts` (`workspace_id`, `local_position`)")
        // Keyed the same way as batch receipts, but stores only cursor_sha256 and has no unique
        // indexes, so many rows may share one cursor hash.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_feed_noop_receipts` (`workspace_id` TEXT NOT NULL, `batch_sha256` TEXT NOT NULL, `cursor_sha256` TEXT NOT NULL, PRIMARY KEY(`workspace_id`, `batch_sha256`))")
        // Room's bookkeeping table. On later opens Room reads identity_hash from it to confirm
        // that the file matches this schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under the fixed id, so running it again after
        // dropAllTables overwrites the stored hash instead of failing. The literal must equal the
        // identity hash passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5f4b1ff157a4c3e59048fdbcf3a63c5f')")
      }

      // Room calls this for destructive rebuilds, and createAllTables runs afterwards. It drops
      // all 20 schema tables but not room_master_table, whose row createAllTables then overwrites.
      // A new table needs a DROP line here as well as its CREATE statement.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `meetings`")
        connection.execSQL("DROP TABLE IF EXISTS `meeting_artifacts`")
        connection.execSQL("DROP TABLE IF EXISTS `history_bootstrap_state`")
        connection.execSQL("DROP TABLE IF EXISTS `history_bootstrap_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `meeting_metadata_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_device_sequences`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_operations`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_outbox_state`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox_operations`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox_state`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox_meeting_metadata_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_meeting_metadata_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_meeting_metadata_heads`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox_apply_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox_conflict_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_inbox_conflict_resolution_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_feed_cursors`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_feed_batch_receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_feed_noop_receipts`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open of the database, including right after creation or migration.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts Room's change tracking on this connection, so that observers of the tables listed
        // in createInvalidationTracker are notified after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Room calls this before running migrations. The helper removes Room's full-text sync
        // triggers so the migration SQL runs without them.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room calls this to confirm the file's schema equals the one this class expects. Each table
      // is checked in turn. An expected TableInfo is built from column, foreign-key and index
      // descriptions, the actual one is read from the connection, and the first mismatch returns
      // false with both printed. Only when all 20 tables match does it return true.
      // room_master_table is never compared.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Column arguments are name, SQL type, NOT NULL flag, position in the primary key (0 when
        // not part of it, otherwise 1-based), default value and origin. session_id has position 1
        // because PRIMARY KEY(session_id) names only that column.
        val _columnsMeetings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeetings.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("meeting_id", TableInfo.Column("meeting_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("workspace_id", TableInfo.Column("workspace_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("origin_device_id", TableInfo.Column("origin_device_id", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("created_at_epoch_ms", TableInfo.Column("created_at_epoch_ms",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false because started_at_epoch_ms is declared without NOT NULL. Changing its nullability
        // in the CREATE statement without changing this flag, or the reverse, makes validation
        // fail.
        _columnsMeetings.put("started_at_epoch_ms", TableInfo.Column("started_at_epoch_ms",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("duration_ms", TableInfo.Column("duration_ms", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("input_name", TableInfo.Column("input_name", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("input_transport", TableInfo.Column("input_transport", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("transcript_preview", TableInfo.Column("transcript_preview", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("transcript_locale", TableInfo.Column("transcript_locale", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("transcript_revision_kind",
            TableInfo.Column("transcript_revision_kind", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("final_result_status", TableInfo.Column("final_result_status", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("final_transcript_preview",
            TableInfo.Column("final_transcript_preview", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("final_summary_preview", TableInfo.Column("final_summary_preview",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("final_decision_count", TableInfo.Column("final_decision_count",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("final_todo_count", TableInfo.Column("final_todo_count", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("final_revision_sha256", TableInfo.Column("final_revision_sha256",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("final_result_sha256", TableInfo.Column("final_result_sha256", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("source_fingerprint_sha256",
            TableInfo.Column("source_fingerprint_sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("metadata_version", TableInfo.Column("metadata_version", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("metadata_revision_sha256",
            TableInfo.Column("metadata_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetings.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // meetings declares no foreign keys, so the expected set stays empty. An existing file
        // whose meetings table has any foreign key would fail the comparison.
        val _foreignKeysMeetings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMeetings: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. The four entries match
        // the CREATE INDEX statements, and only the (workspace_id, meeting_id) index is expected
        // unique.
        _indicesMeetings.add(TableInfo.Index("index_meetings_workspace_id_meeting_id", true,
            listOf("workspace_id", "meeting_id"), listOf("ASC", "ASC")))
        _indicesMeetings.add(TableInfo.Index("index_meetings_workspace_id_updated_at_epoch_ms",
            false, listOf("workspace_id", "updated_at_epoch_ms"), listOf("ASC", "ASC")))
        _indicesMeetings.add(TableInfo.Index("index_meetings_workspace_id_archived_started_at_epoch_ms_created_at_epoch_ms",
            false, listOf("workspace_id", "archived", "started_at_epoch_ms",
            "created_at_epoch_ms"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesMeetings.add(TableInfo.Index("index_meetings_workspace_id_status", false,
            listOf("workspace_id", "status"), listOf("ASC", "ASC")))
        // Combines the columns, foreign keys and indexes into the description that the on-disk
        // table must equal.
        val _infoMeetings: TableInfo = TableInfo("meetings", _columnsMeetings, _foreignKeysMeetings,
            _indicesMeetings)
        // read() describes the meetings table as it currently exists, through the same connection
        // the delegate was given.
        val _existingMeetings: TableInfo = read(connection, "meetings")
        // Any difference in columns, foreign keys or indexes ends validation here, and the
        // remaining tables are not checked.
        if (!_infoMeetings.equals(_existingMeetings)) {
          // The message names the table and its row class, then prints the expected and found
          // descriptions one after the other so the differing part can be spotted. Room reports
          // this text when the result is false.
          return ValidationResult(false, """
              |meetings(ai.ogin.voice.history.db.MeetingRow).
              | Expected:
              |""".trimMargin() + _infoMeetings + """
              |
              | Found:
              |""".trimMargin() + _existingMeetings)
        }
        // meeting_artifacts has a two-column key. session_id has position 1 and kind position 2,
        // matching PRIMARY KEY(session_id, kind).
        val _columnsMeetingArtifacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeetingArtifacts.put("session_id", TableInfo.Column("session_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingArtifacts.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingArtifacts.put("root", TableInfo.Column("root", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingArtifacts.put("relative_path", TableInfo.Column("relative_path", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingArtifacts.put("byte_count", TableInfo.Column("byte_count", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingArtifacts.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeetingArtifacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are referenced table, ON DELETE action, ON UPDATE action, local
        // columns and referenced columns, so CASCADE here is the delete action. No deferral
        // setting is passed, so whether the key is DEFERRABLE is not part of what this check
        // compares.
        _foreignKeysMeetingArtifacts.add(TableInfo.ForeignKey("meetings", "CASCADE", "NO ACTION",
            listOf("session_id"), listOf("session_id")))
        val _indicesMeetingArtifacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMeetingArtifacts.add(TableInfo.Index("index_meeting_artifacts_session_id", false,
            listOf("session_id"), listOf("ASC")))
        // Expected unique, because the CREATE INDEX for session_id, root and relative_path is
        // declared UNIQUE.
        _indicesMeetingArtifacts.add(TableInfo.Index("index_meeting_artifacts_session_id_root_relative_path",
            true, listOf("session_id", "root", "relative_path"), listOf("ASC", "ASC", "ASC")))
        _indicesMeetingArtifacts.add(TableInfo.Index("index_meeting_artifacts_sha256", false,
            listOf("sha256"), listOf("ASC")))
        val _infoMeetingArtifacts: TableInfo = TableInfo("meeting_artifacts", _columnsMeetingArtifacts,
            _foreignKeysMeetingArtifacts, _indicesMeetingArtifacts)
        val _existingMeetingArtifacts: TableInfo = read(connection, "meeting_artifacts")
        if (!_infoMeetingArtifacts.equals(_existingMeetingArtifacts)) {
          return ValidationResult(false, """
              |meeting_artifacts(ai.ogin.voice.history.db.MeetingArtifactRow).
              | Expected:
              |""".trimMargin() + _infoMeetingArtifacts + """
              |
              | Found:
              |""".trimMargin() + _existingMeetingArtifacts)
        }
        // The bootstrap state table is checked before its receipts, in the same order as
        // createAllTables.
        val _columnsHistoryBootstrapState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHistoryBootstrapState.put("workspace_id", TableInfo.Column("workspace_id", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("bootstrap_key", TableInfo.Column("bootstrap_key", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("phase", TableInfo.Column("phase", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("attempt", TableInfo.Column("attempt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("source_present",
            TableInfo.Column("source_present", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("source_schema_version",
            TableInfo.Column("source_schema_version", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("source_sha256", TableInfo.Column("source_sha256", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("started_at_epoch_ms",
            TableInfo.Column("started_at_epoch_ms", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("updated_at_epoch_ms",
            TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapState.put("failure_code", TableInfo.Column("failure_code", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys and no indexes are expected on history_bootstrap_state. Its only
        // constraint is the two-column primary key.
        val _foreignKeysHistoryBootstrapState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHistoryBootstrapState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHistoryBootstrapState: TableInfo = TableInfo("history_bootstrap_state",
            _columnsHistoryBootstrapState, _foreignKeysHistoryBootstrapState,
            _indicesHistoryBootstrapState)
        val _existingHistoryBootstrapState: TableInfo = read(connection,
            "history_bootstrap_state")
        if (!_infoHistoryBootstrapState.equals(_existingHistoryBootstrapState)) {
          return ValidationResult(false, """
              |history_bootstrap_state(ai.ogin.voice.history.db.HistoryBootstrapStateRow).
              | Expected:
              |""".trimMargin() + _infoHistoryBootstrapState + """
              |
              | Found:
              |""".trimMargin() + _existingHistoryBootstrapState)
        }
        val _columnsHistoryBootstrapReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHistoryBootstrapReceipts.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("bootstrap_key",
            TableInfo.Column("bootstrap_key", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("source_present",
            TableInfo.Column("source_present", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("source_schema_version",
            TableInfo.Column("source_schema_version", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("source_sha256",
            TableInfo.Column("source_sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("source_record_count",
            TableInfo.Column("source_record_count", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("imported_record_count",
            TableInfo.Column("imported_record_count", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("rejected_record_count",
            TableInfo.Column("rejected_record_count", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHistoryBootstrapReceipts.put("completed_at_epoch_ms",
            TableInfo.Column("completed_at_epoch_ms", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHistoryBootstrapReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // A composite foreign key: workspace_id and bootstrap_key map position by position onto
        // the same columns of history_bootstrap_state, with RESTRICT on delete.
        _foreignKeysHistoryBootstrapReceipts.add(TableInfo.ForeignKey("history_bootstrap_state",
            "RESTRICT", "NO ACTION", listOf("workspace_id", "bootstrap_key"), listOf("workspace_id",
            "bootstrap_key")))
        val _indicesHistoryBootstrapReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHistoryBootstrapReceipts: TableInfo = TableInfo("history_bootstrap_receipts",
            _columnsHistoryBootstrapReceipts, _foreignKeysHistoryBootstrapReceipts,
            _indicesHistoryBootstrapReceipts)
        val _existingHistoryBootstrapReceipts: TableInfo = read(connection,
            "history_bootstrap_receipts")
        if (!_infoHistoryBootstrapReceipts.equals(_existingHistoryBootstrapReceipts)) {
          return ValidationResult(false, """
              |history_bootstrap_receipts(ai.ogin.voice.history.db.HistoryBootstrapReceiptRow).
              | Expected:
              |""".trimMargin() + _infoHistoryBootstrapReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingHistoryBootstrapReceipts)
        }
        val _columnsMeetingMetadataRevisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMeetingMetadataRevisions.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingMetadataRevisions.put("meeting_id", TableInfo.Column("meeting_id", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // metadata_version is the third key column, so the expected key is (workspace_id,
        // meeting_id, metadata_version) in that order.
        _columnsMeetingMetadataRevisions.put("metadata_version",
            TableInfo.Column("metadata_version", "INTEGER", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingMetadataRevisions.put("revision_sha256",
            TableInfo.Column("revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingMetadataRevisions.put("origin_device_id",
            TableInfo.Column("origin_device_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingMetadataRevisions.put("session_id", TableInfo.Column("session_id", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingMetadataRevisions.put("title", TableInfo.Column("title", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingMetadataRevisions.put("archived", TableInfo.Column("archived", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMeetingMetadataRevisions.put("updated_at_epoch_ms",
            TableInfo.Column("updated_at_epoch_ms", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMeetingMetadataRevisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // RESTRICT here, but CASCADE for meeting_artifacts. Validation treats the two actions as
        // different, so changing one in the SQL without changing it here makes opening fail.
        _foreignKeysMeetingMetadataRevisions.add(TableInfo.ForeignKey("meetings", "RESTRICT",
            "NO ACTION", listOf("session_id"), listOf("session_id")))
        val _indicesMeetingMetadataRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        // This is the only unique index on meeting_metadata_revisions, which makes revision_sha256
        // distinct across the whole table.
        _indicesMeetingMetadataRevisions.add(TableInfo.Index("index_meeting_metadata_revisions_revision_sha256",
            true, listOf("revision_sha256"), listOf("ASC")))
        _indicesMeetingMetadataRevisions.add(TableInfo.Index("index_meeting_metadata_revisions_session_id",
            false, listOf("session_id"), listOf("ASC")))
        _indicesMeetingMetadataRevisions.add(TableInfo.Index("index_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version",
            false, listOf("workspace_id", "meeting_id", "metadata_version"), listOf("ASC", "ASC",
            "ASC")))
        val _infoMeetingMetadataRevisions: TableInfo = TableInfo("meeting_metadata_revisions",
            _columnsMeetingMetadataRevisions, _foreignKeysMeetingMetadataRevisions,
            _indicesMeetingMetadataRevisions)
        val _existingMeetingMetadataRevisions: TableInfo = read(connection,
            "meeting_metadata_revisions")
        if (!_infoMeetingMetadataRevisions.equals(_existingMeetingMetadataRevisions)) {
          return ValidationResult(false, """
              |meeting_metadata_revisions(ai.ogin.voice.sync.db.MeetingMetadataRevisionRow).
              | Expected:
              |""".trimMargin() + _infoMeetingMetadataRevisions + """
              |
              | Found:
              |""".trimMargin() + _existingMeetingMetadataRevisions)
        }
        // sync_device_sequences expects a two-part key and nothing else: no foreign keys and no
        // indexes.
        val _columnsSyncDeviceSequences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncDeviceSequences.put("workspace_id", TableInfo.Column("workspace_id", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDeviceSequences.put("device_id", TableInfo.Column("device_id", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncDeviceSequences.put("last_sequence", TableInfo.Column("last_sequence",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncDeviceSequences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncDeviceSequences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncDeviceSequences: TableInfo = TableInfo("sync_device_sequences",
            _columnsSyncDeviceSequences, _foreignKeysSyncDeviceSequences,
            _indicesSyncDeviceSequences)
        val _existingSyncDeviceSequences: TableInfo = read(connection, "sync_device_sequences")
        if (!_infoSyncDeviceSequences.equals(_existingSyncDeviceSequences)) {
          return ValidationResult(false, """
              |sync_device_sequences(ai.ogin.voice.sync.db.SyncDeviceSequenceRow).
              | Expected:
              |""".trimMargin() + _infoSyncDeviceSequences + """
              |
              | Found:
              |""".trimMargin() + _existingSyncDeviceSequences)
        }
        // sync_operations is keyed by operation_id alone (position 1). Every other column has
        // position 0.
        val _columnsSyncOperations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncOperations.put("operation_id", TableInfo.Column("operation_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("origin_workspace_id",
            TableInfo.Column("origin_workspace_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("origin_device_id", TableInfo.Column("origin_device_id", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("device_sequence", TableInfo.Column("device_sequence", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("entity_kind", TableInfo.Column("entity_kind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("entity_id", TableInfo.Column("entity_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("base_version", TableInfo.Column("base_version", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("result_version", TableInfo.Column("result_version", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("occurred_at_utc", TableInfo.Column("occurred_at_utc", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("tombstone", TableInfo.Column("tombstone", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // payload_json is the only nullable column of sync_operations. The flag here must stay
        // false to match the CREATE statement.
        _columnsSyncOperations.put("payload_json", TableInfo.Column("payload_json", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("payload_sha256", TableInfo.Column("payload_sha256", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("operation_sha256", TableInfo.Column("operation_sha256", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOperations.put("schema_version", TableInfo.Column("schema_version", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        // The unique flag true matches the UNIQUE keyword on the (origin_workspace_id,
        // origin_device_id, device_sequence) index.
        _indicesSyncOperations.add(TableInfo.Index("index_sync_operations_origin_workspace_id_origin_device_id_device_sequence",
            true, listOf("origin_workspace_id", "origin_device_id", "device_sequence"),
            listOf("ASC", "ASC", "ASC")))
        _indicesSyncOperations.add(TableInfo.Index("index_sync_operations_origin_workspace_id_entity_kind_entity_id_result_version",
            false, listOf("origin_workspace_id", "entity_kind", "entity_id", "result_version"),
            listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoSyncOperations: TableInfo = TableInfo("sync_operations", _columnsSyncOperations,
            _foreignKeysSyncOperations, _indicesSyncOperations)
        val _existingSyncOperations: TableInfo = read(connection, "sync_operations")
        if (!_infoSyncOperations.equals(_existingSyncOperations)) {
          return ValidationResult(false, """
              |sync_operations(ai.ogin.voice.sync.db.SyncOperationRow).
              | Expected:
              |""".trimMargin() + _infoSyncOperations + """
              |
              | Found:
              |""".trimMargin() + _existingSyncOperations)
        }
        // The outbox state has a single-column key on operation_id. Only terminal_reason may be
        // null.
        val _columnsSyncOutboxState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncOutboxState.put("operation_id", TableInfo.Column("operation_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxState.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxState.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxState.put("next_attempt_at_epoch_ms",
            TableInfo.Column("next_attempt_at_epoch_ms", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxState.put("updated_at_epoch_ms", TableInfo.Column("updated_at_epoch_ms",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncOutboxState.put("terminal_reason", TableInfo.Column("terminal_reason", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncOutboxState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The outbox state references sync_operations by operation_id, with RESTRICT on delete and
        // NO ACTION on update.
        _foreignKeysSyncOutboxState.add(TableInfo.ForeignKey("sync_operations", "RESTRICT",
            "NO ACTION", listOf("operation_id"), listOf("operation_id")))
        val _indicesSyncOutboxState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncOutboxState.add(TableInfo.Index("index_sync_outbox_state_status_next_attempt_at_epoch_ms_operation_id",
            false, listOf("status", "next_attempt_at_epoch_ms", "operation_id"), listOf("ASC", "ASC",
            "ASC")))
        val _infoSyncOutboxState: TableInfo = TableInfo("sync_outbox_state", _columnsSyncOutboxState,
            _foreignKeysSyncOutboxState, _indicesSyncOutboxState)
        val _existingSyncOutboxState: TableInfo = read(connection, "sync_outbox_state")
        if (!_infoSyncOutboxState.equals(_existingSyncOutboxState)) {
          return ValidationResult(false, """
              |sync_outbox_state(ai.ogin.voice.sync.db.SyncOutboxStateRow).
              | Expected:
              |""".trimMargin() + _infoSyncOutboxState + """
              |
              | Found:
              |""".trimMargin() + _existingSyncOutboxState)
        }
        // sync_inbox_operations uses origin_workspace_id as key position 1 and operation_id as
        // position 2. Its remaining columns have the same types and nullability as in
        // sync_operations.
        val _columnsSyncInboxOperations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncInboxOperations.put("origin_workspace_id",
            TableInfo.Column("origin_workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("operation_id", TableInfo.Column("operation_id", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("origin_device_id", TableInfo.Column("origin_device_id",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("device_sequence", TableInfo.Column("device_sequence",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("entity_kind", TableInfo.Column("entity_kind", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("entity_id", TableInfo.Column("entity_id", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("base_version", TableInfo.Column("base_version", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("result_version", TableInfo.Column("result_version",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("occurred_at_utc", TableInfo.Column("occurred_at_utc", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("tombstone", TableInfo.Column("tombstone", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("payload_json", TableInfo.Column("payload_json", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("payload_sha256", TableInfo.Column("payload_sha256", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("operation_sha256",
            TableInfo.Column("operation_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxOperations.put("schema_version", TableInfo.Column("schema_version",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInboxOperations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncInboxOperations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncInboxOperations.add(TableInfo.Index("index_sync_inbox_operations_origin_workspace_id_origin_device_id_device_sequence",
            true, listOf("origin_workspace_id", "origin_device_id", "device_sequence"),
            listOf("ASC", "ASC", "ASC")))
        _indicesSyncInboxOperations.add(TableInfo.Index("index_sync_inbox_operations_origin_workspace_id_entity_kind_entity_id_result_version",
            false, listOf("origin_workspace_id", "entity_kind", "entity_id", "result_version"),
            listOf("ASC", "ASC", "ASC", "ASC")))
        val _infoSyncInboxOperations: TableInfo = TableInfo("sync_inbox_operations",
            _columnsSyncInboxOperations, _foreignKeysSyncInboxOperations,
            _indicesSyncInboxOperations)
        val _existingSyncInboxOperations: TableInfo = read(connection, "sync_inbox_operations")
        if (!_infoSyncInboxOperations.equals(_existingSyncInboxOperations)) {
          return ValidationResult(false, """
              |sync_inbox_operations(ai.ogin.voice.sync.db.SyncInboxOperationRow).
              | Expected:
              |""".trimMargin() + _infoSyncInboxOperations + """
              |
              | Found:
              |""".trimMargin() + _existingSyncInboxOperations)
        }
        val _columnsSyncInboxState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncInboxState.put("workspace_id", TableInfo.Column("workspace_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxState.put("operation_id", TableInfo.Column("operation_id", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxState.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxState.put("terminal_reason", TableInfo.Column("terminal_reason", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInboxState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The local and referenced column names differ and are paired by list position:
        // workspace_id goes with origin_workspace_id, and operation_id with operation_id.
        // Reordering either list breaks the match with the on-disk key.
        _foreignKeysSyncInboxState.add(TableInfo.ForeignKey("sync_inbox_operations", "RESTRICT",
            "NO ACTION", listOf("workspace_id", "operation_id"), listOf("origin_workspace_id",
            "operation_id")))
        val _indicesSyncInboxState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncInboxState.add(TableInfo.Index("index_sync_inbox_state_workspace_id_status_operation_id",
            false, listOf("workspace_id", "status", "operation_id"), listOf("ASC", "ASC", "ASC")))
        val _infoSyncInboxState: TableInfo = TableInfo("sync_inbox_state", _columnsSyncInboxState,
            _foreignKeysSyncInboxState, _indicesSyncInboxState)
        val _existingSyncInboxState: TableInfo = read(connection, "sync_inbox_state")
        if (!_infoSyncInboxState.equals(_existingSyncInboxState)) {
          return ValidationResult(false, """
              |sync_inbox_state(ai.ogin.voice.sync.db.SyncInboxStateRow).
              | Expected:
              |""".trimMargin() + _infoSyncInboxState + """
              |
              | Found:
              |""".trimMargin() + _existingSyncInboxState)
        }
        // Inbox receipts use the same two-column key and the same mapped foreign key as
        // sync_inbox_state.
        val _columnsSyncInboxReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncInboxReceipts.put("workspace_id", TableInfo.Column("workspace_id", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxReceipts.put("operation_id", TableInfo.Column("operation_id", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxReceipts.put("operation_sha256",
            TableInfo.Column("operation_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxReceipts.put("received_at_utc", TableInfo.Column("received_at_utc", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInboxReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSyncInboxReceipts.add(TableInfo.ForeignKey("sync_inbox_operations", "RESTRICT",
            "NO ACTION", listOf("workspace_id", "operation_id"), listOf("origin_workspace_id",
            "operation_id")))
        val _indicesSyncInboxReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncInboxReceipts.add(TableInfo.Index("index_sync_inbox_receipts_workspace_id_received_at_utc_operation_id",
            false, listOf("workspace_id", "received_at_utc", "operation_id"), listOf("ASC", "ASC",
            "ASC")))
        val _infoSyncInboxReceipts: TableInfo = TableInfo("sync_inbox_receipts",
            _columnsSyncInboxReceipts, _foreignKeysSyncInboxReceipts, _indicesSyncInboxReceipts)
        val _existingSyncInboxReceipts: TableInfo = read(connection, "sync_inbox_receipts")
        if (!_infoSyncInboxReceipts.equals(_existingSyncInboxReceipts)) {
          return ValidationResult(false, """
              |sync_inbox_receipts(ai.ogin.voice.sync.db.SyncInboxReceiptRow).
              | Expected:
              |""".trimMargin() + _infoSyncInboxReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncInboxReceipts)
        }
        // The incoming revision table expects two foreign-key-backed key columns and two
        // non-unique indexes.
        val _columnsSyncInboxMeetingMetadataRevisions: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        _columnsSyncInboxMeetingMetadataRevisions.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxMeetingMetadataRevisions.put("operation_id",
            TableInfo.Column("operation_id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxMeetingMetadataRevisions.put("meeting_id",
            TableInfo.Column("meeting_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxMeetingMetadataRevisions.put("metadata_version",
            TableInfo.Column("metadata_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxMeetingMetadataRevisions.put("revision_sha256",
            TableInfo.Column("revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // NOT NULL is true here, while the accepted-revision table below expects
        // base_revision_sha256 to be nullable. Each expectation must follow its own CREATE
        // statement.
        _columnsSyncInboxMeetingMetadataRevisions.put("base_revision_sha256",
            TableInfo.Column("base_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxMeetingMetadataRevisions.put("title", TableInfo.Column("title", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxMeetingMetadataRevisions.put("archived",
            TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxMeetingMetadataRevisions.put("canonical_json",
            TableInfo.Column("canonical_json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInboxMeetingMetadataRevisions: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        _foreignKeysSyncInboxMeetingMetadataRevisions.add(TableInfo.ForeignKey("sync_inbox_operations",
            "RESTRICT", "NO ACTION", listOf("workspace_id", "operation_id"), listOf("origin_workspace_id",
            "operation_id")))
        val _indicesSyncInboxMeetingMetadataRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncInboxMeetingMetadataRevisions.add(TableInfo.Index("index_sync_inbox_meeting_metadata_revisions_workspace_id_revision_sha256",
            false, listOf("workspace_id", "revision_sha256"), listOf("ASC", "ASC")))
        _indicesSyncInboxMeetingMetadataRevisions.add(TableInfo.Index("index_sync_inbox_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version",
            false, listOf("workspace_id", "meeting_id", "metadata_version"), listOf("ASC", "ASC",
            "ASC")))
        val _infoSyncInboxMeetingMetadataRevisions: TableInfo =
            TableInfo("sync_inbox_meeting_metadata_revisions",
            _columnsSyncInboxMeetingMetadataRevisions, _foreignKeysSyncInboxMeetingMetadataRevisions,
            _indicesSyncInboxMeetingMetadataRevisions)
        val _existingSyncInboxMeetingMetadataRevisions: TableInfo =
            read(connection, "sync_inbox_meeting_metadata_revisions")
        if (!_infoSyncInboxMeetingMetadataRevisions.equals(_existingSyncInboxMeetingMetadataRevisions)) {
          return ValidationResult(false, """
              |sync_inbox_meeting_metadata_revisions(ai.ogin.voice.sync.db.SyncInboxMeetingMetadataRevisionRow).
              | Expected:
              |""".trimMargin() + _infoSyncInboxMeetingMetadataRevisions + """
              |
              | Found:
              |""".trimMargin() + _existingSyncInboxMeetingMetadataRevisions)
        }
        // For accepted revisions, key positions 1 and 2 are workspace_id and revision_sha256, and
        // no foreign key is expected.
        val _columnsSyncMeetingMetadataRevisions: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        _columnsSyncMeetingMetadataRevisions.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataRevisions.put("revision_sha256",
            TableInfo.Column("revision_sha256", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataRevisions.put("meeting_id",
            TableInfo.Column("meeting_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataRevisions.put("metadata_version",
            TableInfo.Column("metadata_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Nullable here, unlike the same column in sync_inbox_meeting_metadata_revisions.
        _columnsSyncMeetingMetadataRevisions.put("base_revision_sha256",
            TableInfo.Column("base_revision_sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataRevisions.put("title", TableInfo.Column("title", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataRevisions.put("archived",
            TableInfo.Column("archived", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataRevisions.put("canonical_json",
            TableInfo.Column("canonical_json", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncMeetingMetadataRevisions: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        val _indicesSyncMeetingMetadataRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncMeetingMetadataRevisions.add(TableInfo.Index("index_sync_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version",
            false, listOf("workspace_id", "meeting_id", "metadata_version"), listOf("ASC", "ASC",
            "ASC")))
        val _infoSyncMeetingMetadataRevisions: TableInfo =
            TableInfo("sync_meeting_metadata_revisions", _columnsSyncMeetingMetadataRevisions,
            _foreignKeysSyncMeetingMetadataRevisions, _indicesSyncMeetingMetadataRevisions)
        val _existingSyncMeetingMetadataRevisions: TableInfo =
            read(connection, "sync_meeting_metadata_revisions")
        if (!_infoSyncMeetingMetadataRevisions.equals(_existingSyncMeetingMetadataRevisions)) {
          return ValidationResult(false, """
              |sync_meeting_metadata_revisions(ai.ogin.voice.sync.db.SyncMeetingMetadataRevisionRow).
              | Expected:
              |""".trimMargin() + _infoSyncMeetingMetadataRevisions + """
              |
              | Found:
              |""".trimMargin() + _existingSyncMeetingMetadataRevisions)
        }
        // Heads have one key per (workspace_id, meeting_id), and all four version and hash columns
        // are expected to be NOT NULL.
        val _columnsSyncMeetingMetadataHeads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncMeetingMetadataHeads.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataHeads.put("meeting_id", TableInfo.Column("meeting_id", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataHeads.put("sync_version", TableInfo.Column("sync_version",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataHeads.put("revision_sha256",
            TableInfo.Column("revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataHeads.put("projection_version",
            TableInfo.Column("projection_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncMeetingMetadataHeads.put("projection_revision_sha256",
            TableInfo.Column("projection_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncMeetingMetadataHeads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncMeetingMetadataHeads: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncMeetingMetadataHeads.add(TableInfo.Index("index_sync_meeting_metadata_heads_workspace_id_revision_sha256",
            false, listOf("workspace_id", "revision_sha256"), listOf("ASC", "ASC")))
        val _infoSyncMeetingMetadataHeads: TableInfo = TableInfo("sync_meeting_metadata_heads",
            _columnsSyncMeetingMetadataHeads, _foreignKeysSyncMeetingMetadataHeads,
            _indicesSyncMeetingMetadataHeads)
        val _existingSyncMeetingMetadataHeads: TableInfo = read(connection,
            "sync_meeting_metadata_heads")
        if (!_infoSyncMeetingMetadataHeads.equals(_existingSyncMeetingMetadataHeads)) {
          return ValidationResult(false, """
              |sync_meeting_metadata_heads(ai.ogin.voice.sync.db.SyncMeetingMetadataHeadRow).
              | Expected:
              |""".trimMargin() + _infoSyncMeetingMetadataHeads + """
              |
              | Found:
              |""".trimMargin() + _existingSyncMeetingMetadataHeads)
        }
        // Apply receipts follow the inbox child pattern: a two-part key and a foreign key onto
        // sync_inbox_operations through origin_workspace_id.
        val _columnsSyncInboxApplyReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncInboxApplyReceipts.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("operation_id",
            TableInfo.Column("operation_id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("operation_sha256",
            TableInfo.Column("operation_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("revision_sha256",
            TableInfo.Column("revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("base_version",
            TableInfo.Column("base_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("result_version",
            TableInfo.Column("result_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("projection_version",
            TableInfo.Column("projection_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("projection_revision_sha256",
            TableInfo.Column("projection_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxApplyReceipts.put("applied_at_utc", TableInfo.Column("applied_at_utc",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInboxApplyReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSyncInboxApplyReceipts.add(TableInfo.ForeignKey("sync_inbox_operations",
            "RESTRICT", "NO ACTION", listOf("workspace_id", "operation_id"), listOf("origin_workspace_id",
            "operation_id")))
        val _indicesSyncInboxApplyReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncInboxApplyReceipts.add(TableInfo.Index("index_sync_inbox_apply_receipts_workspace_id_applied_at_utc_operation_id",
            false, listOf("workspace_id", "applied_at_utc", "operation_id"), listOf("ASC", "ASC",
            "ASC")))
        val _infoSyncInboxApplyReceipts: TableInfo = TableInfo("sync_inbox_apply_receipts",
            _columnsSyncInboxApplyReceipts, _foreignKeysSyncInboxApplyReceipts,
            _indicesSyncInboxApplyReceipts)
        val _existingSyncInboxApplyReceipts: TableInfo = read(connection,
            "sync_inbox_apply_receipts")
        if (!_infoSyncInboxApplyReceipts.equals(_existingSyncInboxApplyReceipts)) {
          return ValidationResult(false, """
              |sync_inbox_apply_receipts(ai.ogin.voice.sync.db.SyncInboxApplyReceiptRow).
              | Expected:
              |""".trimMargin() + _infoSyncInboxApplyReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncInboxApplyReceipts)
        }
        // Conflict receipts use the same key and foreign-key pairing as the other inbox receipts,
        // and have thirteen columns in all.
        val _columnsSyncInboxConflictReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncInboxConflictReceipts.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("operation_id",
            TableInfo.Column("operation_id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("reason", TableInfo.Column("reason", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("operation_sha256",
            TableInfo.Column("operation_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("incoming_revision_sha256",
            TableInfo.Column("incoming_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("incoming_base_version",
            TableInfo.Column("incoming_base_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("incoming_result_version",
            TableInfo.Column("incoming_result_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // local_version and local_revision_sha256 are expected to be nullable, like the three
        // observed_* columns after them.
        _columnsSyncInboxConflictReceipts.put("local_version",
            TableInfo.Column("local_version", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("local_revision_sha256",
            TableInfo.Column("local_revision_sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("recorded_at_utc",
            TableInfo.Column("recorded_at_utc", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("observed_meeting_status",
            TableInfo.Column("observed_meeting_status", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("observed_projection_version",
            TableInfo.Column("observed_projection_version", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictReceipts.put("observed_projection_revision_sha256",
            TableInfo.Column("observed_projection_revision_sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInboxConflictReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSyncInboxConflictReceipts.add(TableInfo.ForeignKey("sync_inbox_operations",
            "RESTRICT", "NO ACTION", listOf("workspace_id", "operation_id"), listOf("origin_workspace_id",
            "operation_id")))
        val _indicesSyncInboxConflictReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyncInboxConflictReceipts.add(TableInfo.Index("index_sync_inbox_conflict_receipts_workspace_id_recorded_at_utc_operation_id",
            false, listOf("workspace_id", "recorded_at_utc", "operation_id"), listOf("ASC", "ASC",
            "ASC")))
        val _infoSyncInboxConflictReceipts: TableInfo = TableInfo("sync_inbox_conflict_receipts",
            _columnsSyncInboxConflictReceipts, _foreignKeysSyncInboxConflictReceipts,
            _indicesSyncInboxConflictReceipts)
        val _existingSyncInboxConflictReceipts: TableInfo = read(connection,
            "sync_inbox_conflict_receipts")
        if (!_infoSyncInboxConflictReceipts.equals(_existingSyncInboxConflictReceipts)) {
          return ValidationResult(false, """
              |sync_inbox_conflict_receipts(ai.ogin.voice.sync.db.SyncInboxConflictReceiptRow).
              | Expected:
              |""".trimMargin() + _infoSyncInboxConflictReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncInboxConflictReceipts)
        }
        // Resolution receipts are the only table whose key is also a foreign key onto another
        // receipt table.
        val _columnsSyncInboxConflictResolutionReceipts: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        _columnsSyncInboxConflictResolutionReceipts.put("workspace_id",
            TableInfo.Column("workspace_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("operation_id",
            TableInfo.Column("operation_id", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("choice", TableInfo.Column("choice", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("actor_id",
            TableInfo.Column("actor_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("incoming_revision_sha256",
            TableInfo.Column("incoming_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("local_revision_sha256",
            TableInfo.Column("local_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("selected_title",
            TableInfo.Column("selected_title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("selected_archived",
            TableInfo.Column("selected_archived", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("result_operation_id",
            TableInfo.Column("result_operation_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("result_operation_sha256",
            TableInfo.Column("result_operation_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("result_revision_sha256",
            TableInfo.Column("result_revision_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncInboxConflictResolutionReceipts.put("resolved_at_utc",
            TableInfo.Column("resolved_at_utc", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncInboxConflictResolutionReceipts: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        // Unlike the other inbox receipts, this foreign key targets sync_inbox_conflict_receipts
        // and pairs workspace_id with workspace_id directly, with no renamed column.
        _foreignKeysSyncInboxConflictResolutionReceipts.add(TableInfo.ForeignKey("sync_inbox_conflict_receipts",
            "RESTRICT", "NO ACTION", listOf("workspace_id", "operation_id"), listOf("workspace_id",
            "operation_id")))
        val _indicesSyncInboxConflictResolutionReceipts: MutableSet<TableInfo.Index> =
            mutableSetOf()
        _indicesSyncInboxConflictResolutionReceipts.add(TableInfo.Index("index_sync_inbox_conflict_resolution_receipts_workspace_id_resolved_at_utc_operation_id",
            false, listOf("workspace_id", "resolved_at_utc", "operation_id"), listOf("ASC", "ASC",
            "ASC")))
        // The second expected index is unique on result_operation_id alone, matching the CREATE
        // UNIQUE INDEX above.
        _indicesSyncInboxConflictResolutionReceipts.add(TableInfo.Index("index_sync_inbox_conflict_resolution_receipts_result_operation_id",
            true, listOf("result_operation_id"), listOf("ASC")))
        val _infoSyncInboxConflictResolutionReceipts: TableInfo =
            TableInfo("sync_inbox_conflict_resolution_receipts",
            _columnsSyncInboxConflictResolutionReceipts,
            _foreignKeysSyncInboxConflictResolutionReceipts,
            _indicesSyncInboxConflictResolutionReceipts)
        val _existingSyncInboxConflictResolutionReceipts: TableInfo =
            read(connection, "sync_inbox_conflict_resolution_receipts")
        if (!_infoSyncInboxConflictResolutionReceipts.equals(_existingSyncInboxConflictResolutionReceipts)) {
          return ValidationResult(false, """
              |sync_inbox_conflict_resolution_receipts(ai.ogin.voice.sync.db.SyncInboxConflictResolutionReceiptRow).
              | Expected:
              |""".trimMargin() + _infoSyncInboxConflictResolutionReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncInboxConflictResolutionReceipts)
        }
        // For the feed cursor, workspace_id is the only key column and last_batch_sha256 the only
        // nullable one.
        val _columnsSyncFeedCursors: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncFeedCursors.put("workspace_id", TableInfo.Column("workspace_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedCursors.put("cursor_token", TableInfo.Column("cursor_token", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedCursors.put("cursor_sha256", TableInfo.Column("cursor_sha256", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedCursors.put("initial_cursor_sha256",
            TableInfo.Column("initial_cursor_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedCursors.put("last_batch_sha256", TableInfo.Column("last_batch_sha256", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedCursors.put("local_position", TableInfo.Column("local_position", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncFeedCursors: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncFeedCursors: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncFeedCursors: TableInfo = TableInfo("sync_feed_cursors", _columnsSyncFeedCursors,
            _foreignKeysSyncFeedCursors, _indicesSyncFeedCursors)
        val _existingSyncFeedCursors: TableInfo = read(connection, "sync_feed_cursors")
        if (!_infoSyncFeedCursors.equals(_existingSyncFeedCursors)) {
          return ValidationResult(false, """
              |sync_feed_cursors(ai.ogin.voice.sync.db.SyncFeedCursorRow).
              | Expected:
              |""".trimMargin() + _infoSyncFeedCursors + """
              |
              | Found:
              |""".trimMargin() + _existingSyncFeedCursors)
        }
        // Batch receipts use the key (workspace_id, batch_sha256). previous_batch_sha256 is their
        // only nullable column.
        val _columnsSyncFeedBatchReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncFeedBatchReceipts.put("workspace_id", TableInfo.Column("workspace_id", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("batch_sha256", TableInfo.Column("batch_sha256", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("cursor_before_sha256",
            TableInfo.Column("cursor_before_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("cursor_after_sha256",
            TableInfo.Column("cursor_after_sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("previous_batch_sha256",
            TableInfo.Column("previous_batch_sha256", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("local_position",
            TableInfo.Column("local_position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("operation_count",
            TableInfo.Column("operation_count", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("revision_count", TableInfo.Column("revision_count",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedBatchReceipts.put("has_more", TableInfo.Column("has_more", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncFeedBatchReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncFeedBatchReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        // All three batch-receipt indexes are expected to be unique. Removing UNIQUE from any of
        // the CREATE INDEX statements without clearing the flag here makes validation fail.
        _indicesSyncFeedBatchReceipts.add(TableInfo.Index("index_sync_feed_batch_receipts_workspace_id_cursor_before_sha256",
            true, listOf("workspace_id", "cursor_before_sha256"), listOf("ASC", "ASC")))
        _indicesSyncFeedBatchReceipts.add(TableInfo.Index("index_sync_feed_batch_receipts_workspace_id_cursor_after_sha256",
            true, listOf("workspace_id", "cursor_after_sha256"), listOf("ASC", "ASC")))
        _indicesSyncFeedBatchReceipts.add(TableInfo.Index("index_sync_feed_batch_receipts_workspace_id_local_position",
            true, listOf("workspace_id", "local_position"), listOf("ASC", "ASC")))
        val _infoSyncFeedBatchReceipts: TableInfo = TableInfo("sync_feed_batch_receipts",
            _columnsSyncFeedBatchReceipts, _foreignKeysSyncFeedBatchReceipts,
            _indicesSyncFeedBatchReceipts)
        val _existingSyncFeedBatchReceipts: TableInfo = read(connection, "sync_feed_batch_receipts")
        if (!_infoSyncFeedBatchReceipts.equals(_existingSyncFeedBatchReceipts)) {
          return ValidationResult(false, """
              |sync_feed_batch_receipts(ai.ogin.voice.sync.db.SyncFeedBatchReceiptRow).
              | Expected:
              |""".trimMargin() + _infoSyncFeedBatchReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncFeedBatchReceipts)
        }
        // Noop receipts expect a two-part key, one extra column, and no foreign keys or indexes.
        val _columnsSyncFeedNoopReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncFeedNoopReceipts.put("workspace_id", TableInfo.Column("workspace_id", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedNoopReceipts.put("batch_sha256", TableInfo.Column("batch_sha256", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncFeedNoopReceipts.put("cursor_sha256", TableInfo.Column("cursor_sha256", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncFeedNoopReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncFeedNoopReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncFeedNoopReceipts: TableInfo = TableInfo("sync_feed_noop_receipts",
            _columnsSyncFeedNoopReceipts, _foreignKeysSyncFeedNoopReceipts,
            _indicesSyncFeedNoopReceipts)
        val _existingSyncFeedNoopReceipts: TableInfo = read(connection, "sync_feed_noop_receipts")
        if (!_infoSyncFeedNoopReceipts.equals(_existingSyncFeedNoopReceipts)) {
          return ValidationResult(false, """
              |sync_feed_noop_receipts(ai.ogin.voice.sync.db.SyncFeedNoopReceiptRow).
              | Expected:
              |""".trimMargin() + _infoSyncFeedNoopReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingSyncFeedNoopReceipts)
        }
        // Reached only after all 20 tables matched. No message is passed because there is nothing
        // to report.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Builds the tracker that Room uses to tell observers when tables change. The shadow-table and
   * view maps stay empty because this schema declares no full-text tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // All 20 tables are passed as observable names. A table left out of this list would never
    // notify observers when it is written.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "meetings", "meeting_artifacts",
        "history_bootstrap_state", "history_bootstrap_receipts", "meeting_metadata_revisions",
        "sync_device_sequences", "sync_operations", "sync_outbox_state", "sync_inbox_operations",
        "sync_inbox_state", "sync_inbox_receipts", "sync_inbox_meeting_metadata_revisions",
        "sync_meeting_metadata_revisions", "sync_meeting_metadata_heads",
        "sync_inbox_apply_receipts", "sync_inbox_conflict_receipts",
        "sync_inbox_conflict_resolution_receipts", "sync_feed_cursors", "sync_feed_batch_receipts",
        "sync_feed_noop_receipts")
  }

  /**
   * Deletes every row of each listed table but keeps the tables themselves. Passing true tells the
   * base method that the schema has foreign keys, and the base method accounts for them while it
   * clears. room_master_table is not listed, so the stored identity hash survives a clear.
   */
  public override fun clearAllTables() {
    super.performClear(true, "meetings", "meeting_artifacts", "history_bootstrap_receipts",
        "history_bootstrap_state", "meeting_metadata_revisions", "sync_device_sequences",
        "sync_outbox_state", "sync_operations", "sync_inbox_state", "sync_inbox_receipts",
        "sync_inbox_meeting_metadata_revisions", "sync_inbox_apply_receipts",
        "sync_inbox_operations", "sync_meeting_metadata_revisions", "sync_meeting_metadata_heads",
        "sync_inbox_conflict_resolution_receipts", "sync_inbox_conflict_receipts",
        "sync_feed_cursors", "sync_feed_batch_receipts", "sync_feed_noop_receipts")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports. Room compares
   * this map with the converters supplied to the builder and fails when a required one is missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MeetingHistoryRoomDao::class, MeetingHistoryRoomDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncRoomDao::class, SyncRoomDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Contributes no migrations. An older on-disk version can reach version 6 only through
       * migrations or fallback settings given to the builder.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built instance. The first call constructs it.
   */
  public override fun meetingHistory(): MeetingHistoryRoomDao = _meetingHistoryRoomDao.value

  /**
   * Returns the single lazily built sync DAO. The first call constructs it with this database.
   */
  public override fun sync(): SyncRoomDao = _syncRoomDao.value
}
