/*
 * Holds the stored progress of the legacy-catalog bootstrap for one workspace and checks, on
 * construction, that its fields fit the phase named by the wire string. The checks run in three
 * stages: the phase string is decoded, each field is range-checked on its own, and a per-phase
 * check ties the fields together. A row starts from initial() in NOT_STARTED, with attempt 0 and
 * no source details. Every later phase needs a positive attempt, a known source presence and a
 * start time.
 */
package ai.ogin.voice.history.db

import kotlin.text.Regex

data class HistoryBootstrapStateRow(
    val workspaceId: String,
    val bootstrapKey: String,
    val phase: String,
    val attempt: Int,
    val sourcePresent: Boolean?,
    val sourceSchemaVersion: Int?,
    val sourceSha256: String?,
    val startedAtEpochMs: Long?,
    val updatedAtEpochMs: Long,
    val failureCode: String?,
) {
    init {
        require(MeetingRow.MEETING_ID_PATTERN.matches(workspaceId))
        require(bootstrapKey == LEGACY_CATALOG_BOOTSTRAP_KEY)
        // Only the wire string is stored, and the decoded phase selects the per-phase rules below.
        val decodedPhase = HistoryBootstrapPhase.fromWireName(phase)
        require(attempt in 0..MAX_BOOTSTRAP_ATTEMPTS)
        // When a schema version is given, it must be from 1 through 3, so 0 and 4 are both
        // rejected.
        require(sourceSchemaVersion == null || sourceSchemaVersion in 1..MAX_LEGACY_SCHEMA_VERSION)
        require(sourceSha256 == null || MeetingRow.SHA256_PATTERN.matches(sourceSha256))
        require(startedAtEpochMs == null || startedAtEpochMs > 0)
        require(updatedAtEpochMs > 0)
        // A failure code must be a lowercase identifier of 1 to 64 characters that starts with a
        // letter. For example, hash_mismatch passes, but Timeout and 9x fail.
        require(failureCode == null || FAILURE_CODE_PATTERN.matches(failureCode))

        when (decodedPhase) {
            HistoryBootstrapPhase.NOT_STARTED -> {
                require(attempt == 0)
                require(sourcePresent == null)
                require(sourceSchemaVersion == null && sourceSha256 == null && startedAtEpochMs == null)
                require(failureCode == null)
            }
            HistoryBootstrapPhase.IMPORTING,
            HistoryBootstrapPhase.COMPLETE -> {
                require(attempt > 0)
                require(sourcePresent != null && startedAtEpochMs != null)
                requireValidSourceDescriptor(
                    present = sourcePresent,
                    schemaVersion = sourceSchemaVersion,
                    sha256 = sourceSha256,
                )
                require(failureCode == null)
            }
            HistoryBootstrapPhase.FAILED -> {
                require(attempt > 0)
                require(sourcePresent != null && startedAtEpochMs != null)
                requireValidSourceDescriptor(
                    present = sourcePresent,
                    schemaVersion = sourceSchemaVersion,
                    sha256 = sourceSha256,
                )
                // Only FAILED may carry a failure code, and every other phase requires it to be
                // null.
                require(failureCode != null)
            }
        }
    }

    companion object {
        const val LEGACY_CATALOG_BOOTSTRAP_KEY = "legacy_catalog_v1"
        const val MAX_BOOTSTRAP_ATTEMPTS = 32
        const val MAX_LEGACY_SCHEMA_VERSION = 3
        internal val FAILURE_CODE_PATTERN = Regex("[a-z][a-z0-9_]{0,63}")

        /**
         * Builds the starting row for a workspace. A nowEpochMs of zero or less fails the
         * updatedAtEpochMs check.
         */
        fun initial(
            workspaceId: String,
            nowEpochMs: Long,
        ): HistoryBootstrapStateRow = HistoryBootstrapStateRow(
            workspaceId = workspaceId,
            bootstrapKey = LEGACY_CATALOG_BOOTSTRAP_KEY,
            phase = HistoryBootstrapPhase.NOT_STARTED.wireName,
            attempt = 0,
            sourcePresent = null,
            sourceSchemaVersion = null,
            sourceSha256 = null,
            startedAtEpochMs = null,
            updatedAtEpochMs = nowEpochMs,
            failureCode = null,
        )
    }
}
