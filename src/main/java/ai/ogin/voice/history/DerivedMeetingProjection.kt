package ai.ogin.voice.history

/**
 * Pairs a meeting history record with the search document derived from it.
 */
internal data class DerivedMeetingProjection(
    val record: MeetingHistoryRecord,
    val searchDocument: MeetingSearchDocument,
)
