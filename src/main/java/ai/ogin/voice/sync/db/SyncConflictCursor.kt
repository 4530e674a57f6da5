/*
 * Marks where a conflict page continues: a recorded-at UTC string paired with an operation id.
 */
package ai.ogin.voice.sync.db

data class SyncConflictCursor(
    val recordedAtUtc: String,
    val operationId: String,
)
