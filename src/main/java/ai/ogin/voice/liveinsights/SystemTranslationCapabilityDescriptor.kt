package ai.ogin.voice.liveinsights

/**
 * A value that pairs a source and target language tag with a capability state.
 */
data class SystemTranslationCapabilityDescriptor(
    val sourceLanguageTag: String,
    val targetLanguageTag: String,
    val state: SystemTranslationCapabilityState,
)
