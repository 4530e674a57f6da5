package ai.ogin.voice.liveinsights

/** A normalized source and target language tag pair of a translation model. */
data class SystemTranslationModelPair(
    val sourceLanguageTag: String,
    val targetLanguageTag: String,
)
