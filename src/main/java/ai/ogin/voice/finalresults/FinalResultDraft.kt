package ai.ogin.voice.finalresults

data class FinalResultDraft(
    val engineId: String,
    val engineRevision: String,
    val createdAtEpochMs: Long,
    val processedAudioDurationMs: Long,
    val segments: List<FinalTranscriptSegment>,
    val summary: List<EvidenceLinkedResultItem>,
    val decisions: List<EvidenceLinkedResultItem>,
    val todos: List<FinalTodoItem>,
)
