/*
 * Declares the storage operations behind the meeting history repository, and is Closeable so the
 * store can be released. Title and archive changes take both an expected and a new update
 * timestamp and report only a Boolean.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingHistoryRecord
import ai.ogin.voice.identity.LocalIdentitySnapshot

import java.io.Closeable

interface RoomMeetingHistoryPersistence : Closeable {
    fun ensureBootstrap(
        identity: LocalIdentitySnapshot,
        source: PreparedLegacyCatalog,
        nowEpochMs: Long,
    ): RoomMeetingHistoryBootstrapStatus

    /**
     * An empty list means no rows.
     */
    fun list(
        workspaceId: String,
        limit: Int,
    ): List<MeetingHistoryRecord>

    fun get(
        workspaceId: String,
        sessionId: String,
    ): MeetingHistoryRecord?

    fun updateTitle(
        identity: LocalIdentitySnapshot,
        sessionId: String,
        title: String,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Boolean

    fun setArchived(
        identity: LocalIdentitySnapshot,
        sessionId: String,
        archived: Boolean,
        expectedUpdatedAtEpochMs: Long,
        newUpdatedAtEpochMs: Long,
    ): Boolean

    /**
     * Takes the whole batch of records at once.
     */
    fun reconcile(
        identity: LocalIdentitySnapshot,
        records: List<MeetingHistoryRecord>,
    ): RoomMeetingHistoryReconcileResult

    fun hasCompletedBootstrap(identity: LocalIdentitySnapshot): Boolean
}
