/*
 * Validates a legacy catalog before import: source metadata ranges, the record limit, and that
 * artifacts match known sessions without duplicates.
 */
package ai.ogin.voice.history.db

import ai.ogin.voice.history.MeetingHistoryRecord

data class LegacyMeetingCatalogBootstrap(
  val sourceSchemaVersion: Int,
  val sourceSha256: String,
  val sourceByteCount: Long,
  val records: List<MeetingHistoryRecord>,
  val artifacts: List<LegacyMeetingArtifactBootstrap>,
) {
  init {
    require(sourceSchemaVersion in 1..3)
    require(Regex("[0-9a-f]{64}").matches(sourceSha256))
    // Catalog size must be between 1 byte and 4 MiB.
    require(sourceByteCount in 1L..4_194_304L)
    require(records.size <= 500)
    // Session ids and meeting ids must each be unique across records.
    require(records.map(MeetingHistoryRecord::sessionId).distinct().size == records.size)
    require(records.map(MeetingHistoryRecord::meetingId).distinct().size == records.size)
    // Each session may hold at most one artifact per kind.
    require(artifacts.map { it.sessionId to it.kind }.distinct().size == artifacts.size)
    val sessionIds = records.map(MeetingHistoryRecord::sessionId).toSet()
    // Every artifact must belong to the session of a listed record.
    require(sessionIds.containsAll(artifacts.map { it.sessionId }))
  }
}
