package ai.ogin.voice.liveinsights

/** UI projection of a translation, with the original segment text when available. */
data class LiveTranslationPresentation(
    val translationId: String,
    val sourceSegmentId: String,
    val sourceTimeLabel: String,
    val sourceText: String?,
    val translatedText: String,
)
