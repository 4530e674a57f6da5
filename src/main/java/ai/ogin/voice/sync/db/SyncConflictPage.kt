/*
 * One page of conflict projection rows, carried with an optional cursor for the following page.
 */
package ai.ogin.voice.sync.db

data class SyncConflictPage(
    val items: List<SyncConflictProjectionRow>,
    val nextCursor: SyncConflictCursor?,
)
