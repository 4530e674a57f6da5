/*
 * Defines the Room database that stores meeting history and sync state in one SQLite file, and the
 * migration path that brings any version 1 to 5 install up to version 6. `open` builds the
 * database with all five migrations chained in order and adds a callback that reinstalls SQL
 * triggers on every create and open. Each migration writes raw DDL that must match the entity
 * classes listed in `@Database`, because Room checks the migrated schema against them. The private
 * helpers produce the sync inbox tables, the metadata-apply tables and the triggers that enforce
 * append-only and forward-only rules. The migrations and the callback share these helpers, so the
 * triggers are the same whether a database was migrated or created fresh.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.sync.db.MeetingMetadataRevisionRow
import ai.ogin.voice.sync.db.SyncDeviceSequenceRow
import ai.ogin.voice.sync.db.SyncFeedBatchReceiptRow
import ai.ogin.voice.sync.db.SyncFeedCursorRow
import ai.ogin.voice.sync.db.SyncFeedNoopReceiptRow
import ai.ogin.voice.sync.db.SyncInboxApplyReceiptRow
import ai.ogin.voice.sync.db.SyncInboxConflictReceiptRow
import ai.ogin.voice.sync.db.SyncInboxConflictResolutionReceiptRow
import ai.ogin.voice.sync.db.SyncInboxMeetingMetadataRevisionRow
import ai.ogin.voice.sync.db.SyncInboxOperationRow
import ai.ogin.voice.sync.db.SyncInboxReceiptRow
import ai.ogin.voice.sync.db.SyncInboxStateRow
import ai.ogin.voice.sync.db.SyncMeetingMetadataHeadRow
import ai.ogin.voice.sync.db.SyncMeetingMetadataRevisionRow
import ai.ogin.voice.sync.db.SyncOperationRow
import ai.ogin.voice.sync.db.SyncOutboxStateRow
import ai.ogin.voice.sync.db.SyncRoomDao
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * After a migration runs, Room compares each table and index with these entities and throws on any
 * mismatch. Migration SQL must therefore reproduce column types, nullability, primary keys and
 * index names and uniqueness exactly. Raising `version` also requires a new `Migration` registered
 * in `open`.
 */
@Database(
    entities = [
        MeetingRow::class,
        MeetingMetadataRevisionRow::class,
        SyncDeviceSequenceRow::class,
        SyncOperationRow::class,
        SyncOutboxStateRow::class,
        SyncInboxOperationRow::class,
        SyncInboxStateRow::class,
        SyncInboxReceiptRow::class,
        SyncMeetingMetadataRevisionRow::class,
        SyncMeetingMetadataHeadRow::class,
        SyncInboxMeetingMetadataRevisionRow::class,
        SyncInboxApplyReceiptRow::class,
        SyncInboxConflictReceiptRow::class,
        SyncInboxConflictResolutionReceiptRow::class,
        SyncFeedCursorRow::class,
        SyncFeedBatchReceiptRow::class,
        SyncFeedNoopReceiptRow::class,
    ],
    version = 6,
    exportSchema = true,
)
/**
 * Both DAOs come from the same instance, so meeting tables and sync tables share one connection
 * and one file, and a transaction can cover both.
 */
abstract class MeetingHistoryRoomDatabase : RoomDatabase() {
    abstract fun meetingHistory(): MeetingHistoryRoomDao
    abstract fun sync(): SyncRoomDao

    companion object {
        /**
         * Room opens a file with this name. Changing it would open a new empty database and leave
         * existing data in the old file, whatever the schema version.
         */
        const val DATABASE_NAME = "meeting-history-v1.db"

        /**
         * The application context keeps the database from holding a shorter-lived context.
         * Migrations run one step at a time, so a version 2 file goes 2→3→4→5→6. No fallback is
         * configured, so a version with no path, such as a downgrade, makes Room throw rather than
         * wipe data.
         */
        fun open(context: Context): MeetingHistoryRoomDatabase = Room.databaseBuilder(
            context.applicationContext,
            MeetingHistoryRoomDatabase::class.java,
            DATABASE_NAME,
        )
            .addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
            )
            .addCallback(SYNC_INBOX_IMMUTABILITY_CALLBACK)
            .build()

        /**
         * Version 2 adds per-version metadata history, seeded from the current row of each
         * meeting, and the first sync outbox tables.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The deferred foreign key is checked only at commit, so a revision row may be
                // written before its `meetings` row within the same transaction. RESTRICT blocks
                // deleting a meeting that still has revisions.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `meeting_metadata_revisions` (
                        `workspace_id` TEXT NOT NULL,
                        `meeting_id` TEXT NOT NULL,
                        `metadata_version` INTEGER NOT NULL,
                        `revision_sha256` TEXT NOT NULL,
                        `origin_device_id` TEXT NOT NULL,
                        `session_id` TEXT NOT NULL,
                        `title` TEXT NOT NULL,
                        `archived` INTEGER NOT NULL,
                        `updated_at_epoch_ms` INTEGER NOT NULL,
                        PRIMARY KEY(`workspace_id`, `meeting_id`, `metadata_version`),
                        FOREIGN KEY(`session_id`) REFERENCES `meetings`(`session_id`)
                            ON UPDATE NO ACTION ON DELETE RESTRICT DEFERRABLE INITIALLY DEFERRED
                    )
                    """.trimIndent(),
                )
                // This unique index exists before the copy below runs. Every existing meeting must
                // therefore already carry a distinct `metadata_revision_sha256`, or the INSERT
                // aborts and the whole migration fails.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_meeting_metadata_revisions_revision_sha256` " +
                        "ON `meeting_metadata_revisions` (`revision_sha256`)",
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_meeting_metadata_revisions_session_id` " +
                        "ON `meeting_metadata_revisions` (`session_id`)",
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version` " +
                        "ON `meeting_metadata_revisions` (`workspace_id`, `meeting_id`, `metadata_version`)",
                )
                // The copy is one-to-one: each meeting yields exactly one revision row holding its
                // current version. For example, a meeting at `metadata_version` 3 becomes a single
                // row keyed (workspace, meeting, 3), with no rows for versions 1 and 2.
                database.execSQL(
                    """
                    INSERT INTO `meeting_metadata_revisions` (
                        `workspace_id`, `meeting_id`, `metadata_version`, `revision_sha256`,
                        `origin_device_id`, `session_id`, `title`, `archived`, `updated_at_epoch_ms`
                    )
                    SELECT `workspace_id`, `meeting_id`, `metadata_version`,
                        `metadata_revision_sha256`, `origin_device_id`, `session_id`, `title`,
                        `archived`, `updated_at_epoch_ms`
                    FROM `meetings`
                    """.trimIndent(),
                )

                // Stores one `last_sequence` counter per (workspace, device). It is created empty
                // here, so counting starts from whatever the sync code treats as a missing row.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_device_sequences` (
                        `workspace_id` TEXT NOT NULL,
                        `device_id` TEXT NOT NULL,
                        `last_sequence` INTEGER NOT NULL,
                        PRIMARY KEY(`workspace_id`, `device_id`)
                    )
                    """.trimIndent(),
                )
                // `payload_json` is the only nullable payload column. The hash columns are always
                // required, so a row whose `tombstone` is set can omit its payload but not its
                // hashes.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_operations` (
                        `operation_id` TEXT NOT NULL,
                        `origin_workspace_id` TEXT NOT NULL,
                        `origin_device_id` TEXT NOT NULL,
                        `device_sequence` INTEGER NOT NULL,
                        `entity_kind` TEXT NOT NULL,
                        `entity_id` TEXT NOT NULL,
                        `base_version` INTEGER NOT NULL,
                        `result_version` INTEGER NOT NULL,
                        `occurred_at_utc` TEXT NOT NULL,
                        `tombstone` INTEGER NOT NULL,
                        `payload_json` TEXT,
                        `payload_sha256` TEXT NOT NULL,
                        `operation_sha256` TEXT NOT NULL,
                        `kind` TEXT NOT NULL,
                        `schema_version` INTEGER NOT NULL,
                        PRIMARY KEY(`operation_id`)
                    )
                    """.trimIndent(),
                )
                // A given device cannot reuse a sequence number within a workspace. A second
                // operation with the same (workspace, device, sequence) fails on insert.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_sync_operations_origin_workspace_id_origin_device_id_device_sequence` " +
                        "ON `sync_operations` (`origin_workspace_id`, `origin_device_id`, `device_sequence`)",
                )
                // Version 4 replaces this unique index with a non-unique one of the same name, so
                // in later versions several operations may share a `result_version` for one
                // entity.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_sync_operations_origin_workspace_id_entity_kind_entity_id_result_version` " +
                        "ON `sync_operations` (`origin_workspace_id`, `entity_kind`, `entity_id`, `result_version`)",
                )
                // Each outbox state row belongs to exactly one operation. RESTRICT keeps an
                // operation from being deleted while its state row remains.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_outbox_state` (
                        `operation_id` TEXT NOT NULL,
                        `status` TEXT NOT NULL,
                        `attempt_count` INTEGER NOT NULL,
                        `next_attempt_at_epoch_ms` INTEGER NOT NULL,
                        `updated_at_epoch_ms` INTEGER NOT NULL,
                        PRIMARY KEY(`operation_id`),
                        FOREIGN KEY(`operation_id`) REFERENCES `sync_operations`(`operation_id`)
                            ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent(),
                )
                // The column order allows lookups by `status`, ordered by
                // `next_attempt_at_epoch_ms`, with `operation_id` as a stable tiebreak among rows
                // due at the same time.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_sync_outbox_state_status_next_attempt_at_epoch_ms_operation_id` " +
                        "ON `sync_outbox_state` (`status`, `next_attempt_at_epoch_ms`, `operation_id`)",
                )
            }
        }

        /**
         * Version 3 adds only the inbox tables and their append-only triggers. Their definitions
         * live in `createSyncInbox` so that migration 3→4 can refer to the same table names.
         */
        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                createSyncInbox(database)
            }
        }

        /**
         * Version 4 adds terminal reasons, relaxes the result-version indexes, closes out rows
         * that predate the new revision tables, and adds the metadata-apply tables. The closing
         * updates must run before the forward-only trigger exists.
         */
        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Added nullable, so existing rows get NULL and no default value is needed.
                database.execSQL("ALTER TABLE `sync_outbox_state` ADD COLUMN `terminal_reason` TEXT")
                database.execSQL("ALTER TABLE `sync_inbox_state` ADD COLUMN `terminal_reason` TEXT")
                // SQLite cannot change the uniqueness of an existing index. The index is therefore
                // dropped and recreated non-unique under the same name, which is the name Room
                // expects from the entity.
                database.execSQL(
                    "DROP INDEX IF EXISTS " +
                        "`index_sync_operations_origin_workspace_id_entity_kind_entity_id_result_version`",
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_sync_operations_origin_workspace_id_entity_kind_entity_id_result_version` " +
                        "ON `sync_operations` (`origin_workspace_id`, `entity_kind`, `entity_id`, `result_version`)",
                )
                // The same drop-and-recreate applies to the inbox copy of the index, first created
                // unique by `createSyncInbox` in migration 2→3.
                database.execSQL(
                    "DROP INDEX IF EXISTS " +
                        "`index_sync_inbox_operations_origin_workspace_id_entity_kind_entity_id_result_version`",
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_sync_inbox_operations_origin_workspace_id_entity_kind_entity_id_result_version` " +
                        "ON `sync_inbox_operations` (`origin_workspace_id`, `entity_kind`, `entity_id`, `result_version`)",
                )
                // Every outbox row still pending ('queued', 'leased' or 'retry_wait') becomes
                // 'cancelled' with a reason. Rows already in other states keep their status and
                // get a NULL `terminal_reason`.
                database.execSQL(
                    "UPDATE `sync_outbox_state` SET `status`='cancelled', " +
                        "`terminal_reason`='legacy_lineage_incompatible' " +
                        "WHERE `status` IN ('queued','leased','retry_wait')",
                )
                // Only staged inbox rows whose operation has `entity_kind` 'meeting_metadata' are
                // quarantined. For example, a staged row for another entity kind stays 'staged'.
                // This must run before `createSyncMetadataApplyTables`, whose forward-only trigger
                // would reject a staged→quarantined update.
                database.execSQL(
                    "UPDATE `sync_inbox_state` SET `status`='quarantined', " +
                        "`terminal_reason`='legacy_missing_revision_content' " +
                        "WHERE `status`='staged' AND EXISTS (" +
                        "SELECT 1 FROM `sync_inbox_operations` operation " +
                        "WHERE operation.`origin_workspace_id`=`sync_inbox_state`.`workspace_id` " +
                        "AND operation.`operation_id`=`sync_inbox_state`.`operation_id` " +
                        "AND operation.`entity_kind`='meeting_metadata')",
                )
                // Called here with conflict-resolution receipts excluded, because that table does
                // not exist until version 6 and SQLite refuses a trigger on a missing table.
                createSyncMetadataApplyTables(database)
            }
        }

        /**
         * Version 5 adds the sync feed cursor and its chain of batch receipts, guarded by unique
         * indexes and insert triggers.
         */
        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Holds one row per workspace. `local_position` counts accepted batches, and
                // `last_batch_sha256` is NULL until the first batch receipt.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_feed_cursors` (
                        `workspace_id` TEXT NOT NULL,
                        `cursor_token` TEXT NOT NULL,
                        `cursor_sha256` TEXT NOT NULL,
                        `initial_cursor_sha256` TEXT NOT NULL,
                        `last_batch_sha256` TEXT,
                        `local_position` INTEGER NOT NULL,
                        PRIMARY KEY(`workspace_id`)
                    )
                    """.trimIndent(),
                )
                // Each receipt records one step of the cursor from `cursor_before_sha256` to
                // `cursor_after_sha256`. `previous_batch_sha256` links it to the preceding
                // receipt, forming a chain.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_feed_batch_receipts` (
                        `workspace_id` TEXT NOT NULL,
                        `batch_sha256` TEXT NOT NULL,
                        `cursor_before_sha256` TEXT NOT NULL,
                        `cursor_after_sha256` TEXT NOT NULL,
                        `previous_batch_sha256` TEXT,
                        `local_position` INTEGER NOT NULL,
                        `operation_count` INTEGER NOT NULL,
                        `revision_count` INTEGER NOT NULL,
                        `has_more` INTEGER NOT NULL,
                        PRIMARY KEY(`workspace_id`, `batch_sha256`)
                    )
                    """.trimIndent(),
                )
                // Records a batch that left the cursor where it was. The only check is that the
                // batch's cursor equals the current cursor.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_feed_noop_receipts` (
                        `workspace_id` TEXT NOT NULL,
                        `batch_sha256` TEXT NOT NULL,
                        `cursor_sha256` TEXT NOT NULL,
                        PRIMARY KEY(`workspace_id`, `batch_sha256`)
                    )
                    """.trimIndent(),
                )
                // Together with the index below, each cursor value can appear at most once as a
                // start and once as an end per workspace. The receipt chain therefore cannot fork
                // or pass through the same cursor twice.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_sync_feed_batch_receipts_workspace_id_cursor_after_sha256` " +
                        "ON `sync_feed_batch_receipts` (`workspace_id`, `cursor_after_sha256`)",
                )
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_sync_feed_batch_receipts_workspace_id_cursor_before_sha256` " +
                        "ON `sync_feed_batch_receipts` (`workspace_id`, `cursor_before_sha256`)",
                )
                // The triggers are created before the last index. Neither depends on the other, so
                // the order only affects which error a bad insert reports.
                createSyncFeedImmutabilityTriggers(database)
                // A workspace has at most one receipt per position, so two receipts can never both
                // claim to be step N.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_sync_feed_batch_receipts_workspace_id_local_position` " +
                        "ON `sync_feed_batch_receipts` (`workspace_id`, `local_position`)",
                )
            }
        }

        /**
         * Version 6 adds receipts for resolved conflicts and reinstalls the metadata triggers, now
         * including the new table.
         */
        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Each conflict has at most one resolution, since the primary key is the
                // conflict's own key. The foreign key requires the conflict receipt to exist
                // before its resolution is inserted.
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `sync_inbox_conflict_resolution_receipts` (
                        `workspace_id` TEXT NOT NULL,
                        `operation_id` TEXT NOT NULL,
                        `choice` TEXT NOT NULL,
                        `actor_id` TEXT NOT NULL,
                        `incoming_revision_sha256` TEXT NOT NULL,
                        `local_revision_sha256` TEXT NOT NULL,
                        `selected_title` TEXT NOT NULL,
                        `selected_archived` INTEGER NOT NULL,
                        `result_operation_id` TEXT NOT NULL,
                        `result_operation_sha256` TEXT NOT NULL,
                        `result_revision_sha256` TEXT NOT NULL,
                        `resolved_at_utc` TEXT NOT NULL,
                        PRIMARY KEY(`workspace_id`, `operation_id`),
                        FOREIGN KEY(`workspace_id`, `operation_id`)
                            REFERENCES `sync_inbox_conflict_receipts`(`workspace_id`, `operation_id`)
                            ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent(),
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "`index_sync_inbox_conflict_resolution_receipts_workspace_id_resolved_at_utc_operation_id` " +
                        "ON `sync_inbox_conflict_resolution_receipts` (`workspace_id`, `resolved_at_utc`, `operation_id`)",
                )
                // A resulting operation can resolve only one conflict. Reusing a
                // `result_operation_id` fails on insert.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_sync_inbox_conflict_resolution_receipts_result_operation_id` " +
                        "ON `sync_inbox_conflict_resolution_receipts` (`result_operation_id`)",
                )
                // `CREATE TRIGGER IF NOT EXISTS` keeps any existing trigger as it is. Dropping
                // first makes the next call install the definition currently in
                // `createSyncMetadataImmutabilityTriggers`.
                database.execSQL(
                    "DROP TRIGGER IF EXISTS `sync_inbox_state_forward_only`",
                )
                // The default `includeConflictResolutionReceipts = true` applies now that the
                // table exists.
                createSyncMetadataImmutabilityTriggers(database)
            }
        }

        /**
         * Builds the inbox: received operations, a per-operation status row and a receipt row,
         * plus the triggers that make operations append-only. Both migration 2→3 and the callback
         * depend on these table and trigger names.
         */
        private fun createSyncInbox(database: SupportSQLiteDatabase) {
            // The key includes the origin workspace, so the same `operation_id` may appear once
            // for each workspace.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_inbox_operations` (
                    `origin_workspace_id` TEXT NOT NULL,
                    `operation_id` TEXT NOT NULL,
                    `origin_device_id` TEXT NOT NULL,
                    `device_sequence` INTEGER NOT NULL,
                    `entity_kind` TEXT NOT NULL,
                    `entity_id` TEXT NOT NULL,
                    `base_version` INTEGER NOT NULL,
                    `result_version` INTEGER NOT NULL,
                    `occurred_at_utc` TEXT NOT NULL,
                    `tombstone` INTEGER NOT NULL,
                    `payload_json` TEXT,
                    `payload_sha256` TEXT NOT NULL,
                    `operation_sha256` TEXT NOT NULL,
                    `kind` TEXT NOT NULL,
                    `schema_version` INTEGER NOT NULL,
                    PRIMARY KEY(`origin_workspace_id`, `operation_id`)
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_operations_origin_workspace_id_origin_device_id_device_sequence` " +
                    "ON `sync_inbox_operations` (`origin_workspace_id`, `origin_device_id`, `device_sequence`)",
            )
            // Created unique here. Migration 3→4 later recreates it non-unique under the same
            // name.
            database.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_operations_origin_workspace_id_entity_kind_entity_id_result_version` " +
                    "ON `sync_inbox_operations` (`origin_workspace_id`, `entity_kind`, `entity_id`, `result_version`)",
            )
            // Status rows refer to operations by (`workspace_id`, `operation_id`) mapped onto the
            // operation's (`origin_workspace_id`, `operation_id`). The operation must be inserted
            // first.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_inbox_state` (
                    `workspace_id` TEXT NOT NULL,
                    `operation_id` TEXT NOT NULL,
                    `status` TEXT NOT NULL,
                    PRIMARY KEY(`workspace_id`, `operation_id`),
                    FOREIGN KEY(`workspace_id`, `operation_id`)
                        REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`)
                        ON UPDATE NO ACTION ON DELETE RESTRICT
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_state_workspace_id_status_operation_id` " +
                    "ON `sync_inbox_state` (`workspace_id`, `status`, `operation_id`)",
            )
            // There is at most one receipt per operation. RESTRICT, together with the no-delete
            // trigger, keeps the referenced operation in place.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_inbox_receipts` (
                    `workspace_id` TEXT NOT NULL,
                    `operation_id` TEXT NOT NULL,
                    `operation_sha256` TEXT NOT NULL,
                    `received_at_utc` TEXT NOT NULL,
                    PRIMARY KEY(`workspace_id`, `operation_id`),
                    FOREIGN KEY(`workspace_id`, `operation_id`)
                        REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`)
                        ON UPDATE NO ACTION ON DELETE RESTRICT
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_receipts_workspace_id_received_at_utc_operation_id` " +
                    "ON `sync_inbox_receipts` (`workspace_id`, `received_at_utc`, `operation_id`)",
            )
            // The triggers are created last, because SQLite requires the target table to exist.
            createSyncInboxImmutabilityTriggers(database)
        }

        /**
         * Builds the tables used to apply metadata revisions: accepted revisions, the per-meeting
         * head, staged incoming revisions, and apply and conflict receipts. It finishes with the
         * forward-only and immutability triggers.
         */
        private fun createSyncMetadataApplyTables(database: SupportSQLiteDatabase) {
            // `base_revision_sha256` is nullable here, unlike the inbox table below, so an
            // accepted revision may have no parent.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_meeting_metadata_revisions` (
                    `workspace_id` TEXT NOT NULL,
                    `revision_sha256` TEXT NOT NULL,
                    `meeting_id` TEXT NOT NULL,
                    `metadata_version` INTEGER NOT NULL,
                    `base_revision_sha256` TEXT,
                    `title` TEXT NOT NULL,
                    `archived` INTEGER NOT NULL,
                    `canonical_json` TEXT NOT NULL,
                    PRIMARY KEY(`workspace_id`, `revision_sha256`)
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version` " +
                    "ON `sync_meeting_metadata_revisions` (`workspace_id`, `meeting_id`, `metadata_version`)",
            )
            // One row per meeting tracks two pointers: the synced head (`sync_version`,
            // `revision_sha256`) and the projected head (`projection_version`,
            // `projection_revision_sha256`).
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_meeting_metadata_heads` (
                    `workspace_id` TEXT NOT NULL,
                    `meeting_id` TEXT NOT NULL,
                    `sync_version` INTEGER NOT NULL,
                    `revision_sha256` TEXT NOT NULL,
                    `projection_version` INTEGER NOT NULL,
                    `projection_revision_sha256` TEXT NOT NULL,
                    PRIMARY KEY(`workspace_id`, `meeting_id`)
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_meeting_metadata_heads_workspace_id_revision_sha256` " +
                    "ON `sync_meeting_metadata_heads` (`workspace_id`, `revision_sha256`)",
            )
            // Holds the revision carried by each inbox operation, one per operation, tied to that
            // operation by a foreign key.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_inbox_meeting_metadata_revisions` (
                    `workspace_id` TEXT NOT NULL,
                    `operation_id` TEXT NOT NULL,
                    `meeting_id` TEXT NOT NULL,
                    `metadata_version` INTEGER NOT NULL,
                    `revision_sha256` TEXT NOT NULL,
                    `base_revision_sha256` TEXT NOT NULL,
                    `title` TEXT NOT NULL,
                    `archived` INTEGER NOT NULL,
                    `canonical_json` TEXT NOT NULL,
                    PRIMARY KEY(`workspace_id`, `operation_id`),
                    FOREIGN KEY(`workspace_id`, `operation_id`)
                        REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`)
                        ON UPDATE NO ACTION ON DELETE RESTRICT
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_meeting_metadata_revisions_workspace_id_revision_sha256` " +
                    "ON `sync_inbox_meeting_metadata_revisions` (`workspace_id`, `revision_sha256`)",
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_meeting_metadata_revisions_workspace_id_meeting_id_metadata_version` " +
                    "ON `sync_inbox_meeting_metadata_revisions` (`workspace_id`, `meeting_id`, `metadata_version`)",
            )
            // Records a successful apply of an inbox operation, including the versions before and
            // after and the projection it produced.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_inbox_apply_receipts` (
                    `workspace_id` TEXT NOT NULL,
                    `operation_id` TEXT NOT NULL,
                    `operation_sha256` TEXT NOT NULL,
                    `revision_sha256` TEXT NOT NULL,
                    `base_version` INTEGER NOT NULL,
                    `result_version` INTEGER NOT NULL,
                    `projection_version` INTEGER NOT NULL,
                    `projection_revision_sha256` TEXT NOT NULL,
                    `applied_at_utc` TEXT NOT NULL,
                    PRIMARY KEY(`workspace_id`, `operation_id`),
                    FOREIGN KEY(`workspace_id`, `operation_id`)
                        REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`)
                        ON UPDATE NO ACTION ON DELETE RESTRICT
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_apply_receipts_workspace_id_applied_at_utc_operation_id` " +
                    "ON `sync_inbox_apply_receipts` (`workspace_id`, `applied_at_utc`, `operation_id`)",
            )
            // Records why an incoming operation could not be applied. The `local_*` and
            // `observed_*` columns are nullable so a conflict can be recorded even when no local
            // state was found.
            database.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `sync_inbox_conflict_receipts` (
                    `workspace_id` TEXT NOT NULL,
                    `operation_id` TEXT NOT NULL,
                    `reason` TEXT NOT NULL,
                    `operation_sha256` TEXT NOT NULL,
                    `incoming_revision_sha256` TEXT NOT NULL,
                    `incoming_base_version` INTEGER NOT NULL,
                    `incoming_result_version` INTEGER NOT NULL,
                    `local_version` INTEGER,
                    `local_revision_sha256` TEXT,
                    `recorded_at_utc` TEXT NOT NULL,
                    `observed_meeting_status` TEXT,
                    `observed_projection_version` INTEGER,
                    `observed_projection_revision_sha256` TEXT,
                    PRIMARY KEY(`workspace_id`, `operation_id`),
                    FOREIGN KEY(`workspace_id`, `operation_id`)
                        REFERENCES `sync_inbox_operations`(`origin_workspace_id`, `operation_id`)
                        ON UPDATE NO ACTION ON DELETE RESTRICT
                )
                """.trimIndent(),
            )
            database.execSQL(
                "CREATE INDEX IF NOT EXISTS " +
                    "`index_sync_inbox_conflict_receipts_workspace_id_recorded_at_utc_operation_id` " +
                    "ON `sync_inbox_conflict_receipts` (`workspace_id`, `recorded_at_utc`, `operation_id`)",
            )
            // The resolution-receipt table is excluded because migration 5→6 creates it later.
            createSyncMetadataImmutabilityTriggers(
                database = database,
                includeConflictResolutionReceipts = false,
            )
        }

        /**
         * Operations in the inbox can only be inserted. Any UPDATE or DELETE aborts the statement
         * with the given message, which also rolls back that statement's changes.
         */
        private fun createSyncInboxImmutabilityTriggers(database: SupportSQLiteDatabase) {
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_inbox_operations_no_update`
                BEFORE UPDATE ON `sync_inbox_operations`
                BEGIN
                    SELECT RAISE(ABORT, 'sync inbox operations are immutable');
                END
                """.trimIndent(),
            )
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_inbox_operations_no_delete`
                BEFORE DELETE ON `sync_inbox_operations`
                BEGIN
                    SELECT RAISE(ABORT, 'sync inbox operations are append-only');
                END
                """.trimIndent(),
            )
        }

        /**
         * Enforces the feed cursor rules inside SQLite, so any writer, not only the DAO, must
         * insert receipts in chain order and cannot rewrite or delete history.
         */
        private fun createSyncFeedImmutabilityTriggers(database: SupportSQLiteDatabase) {
            // Rejects a batch receipt whose start and end cursors are equal. Such batches belong
            // in `sync_feed_noop_receipts` instead.
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_feed_batch_receipts_advances_cursor`
                BEFORE INSERT ON `sync_feed_batch_receipts`
                WHEN NEW.`cursor_before_sha256` = NEW.`cursor_after_sha256`
                BEGIN
                    SELECT RAISE(ABORT, 'sync feed advancing receipt must move cursor');
                END
                """.trimIndent(),
            )
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_feed_batch_receipts_never_return_to_initial`
                BEFORE INSERT ON `sync_feed_batch_receipts`
                WHEN EXISTS (
                    SELECT 1 FROM `sync_feed_cursors` cursor
                    WHERE cursor.`workspace_id`=NEW.`workspace_id`
                    AND cursor.`initial_cursor_sha256`=NEW.`cursor_after_sha256`
                )
                BEGIN
                    SELECT RAISE(ABORT, 'sync feed cursor cannot return to initial position');
                END
                """.trimIndent(),
            )
            // A receipt must start at the current cursor, sit exactly one position later, and link
            // to the last batch. For example, with the cursor at position 3 and
            // `last_batch_sha256` X, the only accepted insert has `cursor_before_sha256` equal to
            // the cursor's hash, position 4 and previous batch X. The explicit IS NULL branch is
            // needed because NULL = NULL is not true in SQL. When no cursor row exists, the insert
            // always aborts, so the cursor must be written first.
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_feed_batch_receipts_extend_current_head`
                BEFORE INSERT ON `sync_feed_batch_receipts`
                WHEN NOT EXISTS (
                    SELECT 1 FROM `sync_feed_cursors` cursor
                    WHERE cursor.`workspace_id`=NEW.`workspace_id`
                    AND cursor.`cursor_sha256`=NEW.`cursor_before_sha256`
                    AND cursor.`local_position` + 1=NEW.`local_position`
                    AND ((cursor.`last_batch_sha256` IS NULL
                            AND NEW.`previous_batch_sha256` IS NULL)
                        OR cursor.`last_batch_sha256`=NEW.`previous_batch_sha256`)
                )
                BEGIN
                    SELECT RAISE(ABORT, 'sync feed receipt does not extend current head');
                END
                """.trimIndent(),
            )
            // A no-op receipt is accepted only while the cursor still has that hash. Once the
            // cursor moves, a no-op for its old value is rejected.
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_feed_noop_receipts_match_current_cursor`
                BEFORE INSERT ON `sync_feed_noop_receipts`
                WHEN NOT EXISTS (
                    SELECT 1 FROM `sync_feed_cursors` cursor
                    WHERE cursor.`workspace_id`=NEW.`workspace_id`
                    AND cursor.`cursor_sha256`=NEW.`cursor_sha256`
                )
                BEGIN
                    SELECT RAISE(ABORT, 'sync feed no-op receipt does not match current cursor');
                END
                """.trimIndent(),
            )
            // Updates may advance `cursor_token`, `cursor_sha256`, `last_batch_sha256` and
            // `local_position`. Only the workspace and initial cursor are fixed, which keeps the
            // never-return-to-initial check anchored.
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_feed_cursors_identity_immutable`
                BEFORE UPDATE ON `sync_feed_cursors`
                WHEN NEW.`workspace_id` != OLD.`workspace_id`
                    OR NEW.`initial_cursor_sha256` != OLD.`initial_cursor_sha256`
                BEGIN
                    SELECT RAISE(ABORT, 'sync feed cursor identity is immutable');
                END
                """.trimIndent(),
            )
            // The cursor row can never be deleted, so the chain checks always have a head to
            // compare against.
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_feed_cursors_no_delete`
                BEFORE DELETE ON `sync_feed_cursors`
                BEGIN
                    SELECT RAISE(ABORT, 'sync feed cursor is durable');
                END
                """.trimIndent(),
            )
            // Generates four triggers named like `sync_feed_batch_receipts_no_update` and
            // `sync_feed_noop_receipts_no_delete`. Renaming a table changes these trigger names.
            listOf("sync_feed_batch_receipts", "sync_feed_noop_receipts").forEach { table ->
                listOf("UPDATE", "DELETE").forEach { operation ->
                    database.execSQL(
                        "CREATE TRIGGER IF NOT EXISTS `${table}_no_${operation.lowercase()}` " +
                            "BEFORE $operation ON `$table` BEGIN " +
                            "SELECT RAISE(ABORT, 'sync feed receipt is append-only'); END",
                    )
                }
            }
        }

        /**
         * Installs the inbox status rule and append-only triggers on revision and receipt tables.
         * The flag exists because the resolution-receipt table is absent before version 6.
         */
        private fun createSyncMetadataImmutabilityTriggers(
            database: SupportSQLiteDatabase,
            includeConflictResolutionReceipts: Boolean = true,
        ) {
            // Only two transitions pass: staged→applied or staged→conflict, and conflict→resolved.
            // Any other update aborts, including one that leaves the status unchanged or touches
            // only other columns. For example, staged→staged and applied→resolved both fail, and a
            // 'quarantined' or 'applied' row can never be updated again.
            database.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS `sync_inbox_state_forward_only`
                BEFORE UPDATE ON `sync_inbox_state`
                WHEN NOT (
                    (OLD.`status`='staged' AND NEW.`status` IN ('applied', 'conflict'))
                    OR (OLD.`status`='conflict' AND NEW.`status`='resolved')
                )
                BEGIN
                    SELECT RAISE(ABORT, 'sync inbox state transition is not forward-only');
                END
                """.trimIndent(),
            )
            // Every table in this list receives the same pair of triggers blocking UPDATE and
            // DELETE. Adding a table here requires that it exists wherever this function is
            // called.
            val immutableTables = buildList {
                add("sync_inbox_meeting_metadata_revisions")
                add("sync_meeting_metadata_revisions")
                add("sync_inbox_apply_receipts")
                add("sync_inbox_conflict_receipts")
                if (includeConflictResolutionReceipts) {
                    add("sync_inbox_conflict_resolution_receipts")
                }
            }
            // Trigger names come from the table name, so they stay stable across calls and `IF NOT
            // EXISTS` turns repeat calls into no-ops.
            immutableTables.forEach { table ->
                database.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS `${table}_no_update` BEFORE UPDATE ON `$table` " +
                        "BEGIN SELECT RAISE(ABORT, 'sync revision/receipt is immutable'); END",
                )
                database.execSQL(
                    "CREATE TRIGGER IF NOT EXISTS `${table}_no_delete` BEFORE DELETE ON `$table` " +
                        "BEGIN SELECT RAISE(ABORT, 'sync revision/receipt is append-only'); END",
                )
            }
        }

        /** Re-creates the append-only and immutability triggers whenever the database is created or opened. */
        val SYNC_INBOX_IMMUTABILITY_CALLBACK: RoomDatabase.Callback =
            object : RoomDatabase.Callback() {
                // A fresh install builds tables from the entities rather than from migrations, and
                // entities cannot declare triggers, so all three sets are created here.
                override fun onCreate(db: SupportSQLiteDatabase) {
                    createSyncInboxImmutabilityTriggers(db)
                    createSyncMetadataImmutabilityTriggers(db)
                    createSyncFeedImmutabilityTriggers(db)
                }

                // This runs after any migration on every open. It restores triggers that
                // migrations never created, such as the feed triggers on a database that skipped
                // none, and costs nothing when they already exist because every CREATE uses IF NOT
                // EXISTS.
                override fun onOpen(db: SupportSQLiteDatabase) {
                    createSyncInboxImmutabilityTriggers(db)
                    createSyncMetadataImmutabilityTriggers(db)
                    createSyncFeedImmutabilityTriggers(db)
                }
            }
    }
}
