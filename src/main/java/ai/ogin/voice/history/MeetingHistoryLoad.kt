/*
 * Holds the loaded records, an optional warning and catalog writability.
 */
package ai.ogin.voice.history

data class MeetingHistoryLoad(
  val records: List<MeetingHistoryRecord>,
  val warning: String?,
  val catalogWritable: Boolean,
)
