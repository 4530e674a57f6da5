/*
 * Records the finished legacy-catalog bootstrap for one workspace. Construction fails unless the
 * counts agree with whether a source was present.
 */
package ai.ogin.voice.history.db

data class HistoryBootstrapReceiptRow(
    val workspaceId: String,
    val bootstrapKey: String,
    val sourcePresent: Boolean,
    val sourceSchemaVersion: Int?,
    val sourceSha256: String?,
    val sourceRecordCount: Int,
    val importedRecordCount: Int,
    val rejectedRecordCount: Int,
    val completedAtEpochMs: Long,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(bootstrapKey == HistoryBootstrapStateRow.LEGACY_CATALOG_BOOTSTRAP_KEY)
        requireValidSourceDescriptor(
            present = sourcePresent,
            schemaVersion = sourceSchemaVersion,
            sha256 = sourceSha256,
        )
        // Counts are capped at MAX_BOOTSTRAP_RECORDS, so a 501-record source cannot produce a
        // receipt.
        require(sourceRecordCount in 0..MAX_BOOTSTRAP_RECORDS)
        // A present source must be imported in full with nothing rejected. For example, 12 source
        // records require importedRecordCount 12 and rejectedRecordCount 0.
        if (sourcePresent) {
            require(importedRecordCount == sourceRecordCount)
            require(rejectedRecordCount == 0)
        } else {
            require(sourceRecordCount == 0 && importedRecordCount == 0 && rejectedRecordCount == 0)
        }
        require(completedAtEpochMs > 0)
    }

    companion object {
        const val MAX_BOOTSTRAP_RECORDS = 500
    }
}
