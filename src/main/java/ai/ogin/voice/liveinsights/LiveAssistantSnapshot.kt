/*
 * Holds an immutable snapshot of a live session's translation and insight lanes, and the
 * constructor rejects any combination that breaks the rules below. Every check runs in the init
 * block, so an invalid snapshot throws IllegalArgumentException and is never built. After
 * construction, callers can rely on bounded lists, unique ids, a single session and source LIVE
 * version, and statuses that match the configured providers.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requireSessionId
import java.util.Locale

/**
 * Version-bound projection of the live assistant state.
 *
 * The bounded windows are part of this type's invariants: translation and insight lists, as well
 * as their total text size, are capped.
 */
data class LiveAssistantSnapshot(
    val sessionId: String,
    val version: Long,
    val sourceLiveVersion: Long,
    /** Whether a translation provider is configured. */
    val translationProviderConfigured: Boolean,
    val translationLaneVersion: Long,
    val translationStatus: LiveTranslationStatus,
    val insightProviderKind: LiveInsightProviderKind,
    val insightLaneVersion: Long,
    val insightStatus: LiveInsightStatus,
    val preferences: LiveAssistantPreferences,
    val translations: List<LiveTranslation>,
    val insights: List<LiveInsight>,
) {
    /**
     * The checks run in declaration order, so the first failing one decides which message the
     * thrown exception carries.
     */
    init {
        requireSessionId(sessionId)
        require(version >= 0) { "assistant state version cannot be negative" }
        require(sourceLiveVersion >= 0) { "source LIVE version cannot be negative" }
        require(translationLaneVersion >= 0) { "translation lane version cannot be negative" }
        require(insightLaneVersion >= 0) { "insight lane version cannot be negative" }
        require(translations.size <= MAX_TRANSLATIONS) { "translation window is oversized" }
        require(insights.size <= MAX_INSIGHTS) { "insight window is oversized" }
        // Duplicate ids collapse under distinct(), so a single repeated translationId makes the
        // sizes differ and construction fails.
        require(translations.map { it.translationId }.distinct().size == translations.size) {
            "translation ids must be unique"
        }
        require(insights.map { it.insightId }.distinct().size == insights.size) {
            "insight ids must be unique"
        }
        // Target tags are lowercased with Locale.ROOT, so "EN" and "en" for the same segment
        // revision count as duplicates regardless of the device locale.
        require(
            translations.map { translation ->
                Triple(
                    translation.source.sourceSegmentId,
                    translation.source.sourceSegmentRevision,
                    translation.targetLanguageTag.lowercase(Locale.ROOT),
                )
            }.distinct().size == translations.size,
        ) {
            "a source revision can have only one translation per target language"
        }
        for (translation in translations) {
            require(translation.sessionId == sessionId) { "translation belongs to another session" }
            require(translation.sourceLiveVersion == sourceLiveVersion) {
                "translation belongs to another LIVE version"
            }
            // Every translation must target the language chosen in preferences, compared without
            // regard to case, so the list never mixes target languages.
            require(translation.targetLanguageTag.equals(preferences.targetLanguageTag, ignoreCase = true)) {
                "translation target does not match preferences"
            }
        }
        for (insight in insights) {
            require(insight.sessionId == sessionId) { "insight belongs to another session" }
            require(insight.sourceLiveVersion == sourceLiveVersion) { "insight belongs to another LIVE version" }
        }
        // The budget counts translated text plus source quotes, and insight text plus owner plus
        // evidence quotes, with a null owner counting as zero. For example, a 10-char translation
        // with a 20-char quote and a 30-char insight with two 5-char evidence quotes total 70.
        val textCharacters = translations.sumOf { it.translatedText.length + it.source.quote.length } +
            insights.sumOf { insight -> insight.text.length + (insight.owner?.length ?: 0) + insight.evidence.sumOf { ref -> ref.quote.length } }
        require(textCharacters <= MAX_TOTAL_TEXT_CHARS) { "assistant text projection is oversized" }
        // Without a translation provider, only NOT_CONFIGURED, MODEL_REQUIRED or STOPPED are
        // accepted, and the list must be empty.
        if (!translationProviderConfigured) {
            require(translationStatus in setOf(LiveTranslationStatus.NOT_CONFIGURED, LiveTranslationStatus.MODEL_REQUIRED, LiveTranslationStatus.STOPPED)) {
                "an unconfigured translation provider must be represented honestly"
            }
            require(translations.isEmpty()) { "unconfigured translation state cannot expose translations" }
        }
        // This and the next check are the converse of the block above: a configured provider may
        // not report NOT_CONFIGURED or MODEL_REQUIRED.
        require(translationStatus != LiveTranslationStatus.NOT_CONFIGURED || !translationProviderConfigured) {
            "configured translation provider cannot be marked unconfigured"
        }
        require(translationStatus != LiveTranslationStatus.MODEL_REQUIRED || !translationProviderConfigured) {
            "configured translation provider cannot be marked unconfigured"
        }
        // PAUSED is accepted only when the preferences also mark translation as paused.
        require(translationStatus != LiveTranslationStatus.PAUSED || preferences.translationPaused) {
            "paused state requires paused preferences"
        }
        // A source LIVE version of zero is allowed only when there is no output in either lane.
        require(sourceLiveVersion > 0 || (translations.isEmpty() && insights.isEmpty())) {
            "assistant output requires a positive source LIVE version"
        }
        // The insight lane mirrors the translation rules, with kind NONE standing for an
        // unconfigured provider.
        if (insightProviderKind == LiveInsightProviderKind.NONE) {
            require(insightStatus in setOf(LiveInsightStatus.NOT_CONFIGURED, LiveInsightStatus.STOPPED)) {
                "an unconfigured insight provider must be represented honestly"
            }
            require(insights.isEmpty()) { "unconfigured insight state cannot expose insights" }
        }
        require(insightStatus != LiveInsightStatus.NOT_CONFIGURED || insightProviderKind == LiveInsightProviderKind.NONE) {
            "configured insight provider cannot be marked unconfigured"
        }
        // WAITING_FOR_TRANSCRIPT needs a real provider and no insights, so the lane cannot show
        // results from before the wait.
        if (insightStatus == LiveInsightStatus.WAITING_FOR_TRANSCRIPT) {
            require(insightProviderKind != LiveInsightProviderKind.NONE) {
                "waiting for transcript requires a configured insight provider"
            }
            require(insights.isEmpty()) { "waiting insight state cannot expose stale output" }
        }
    }

    /**
     * Derived from insightProviderKind rather than stored, so it can never disagree with the kind.
     */
    val insightProviderConfigured: Boolean
        get() = insightProviderKind != LiveInsightProviderKind.NONE

    /**
     * Is true only when both lanes have a provider, so it is false whenever either one is missing.
     */
    @Deprecated("Use the lane-specific capability fields")
    val providerConfigured: Boolean
        get() = translationProviderConfigured && insightProviderConfigured

    /**
     * These limits are enforced by the init block above.
     */
    companion object {
        const val MAX_TRANSLATIONS = 128
        const val MAX_INSIGHTS = 64
        const val MAX_TOTAL_TEXT_CHARS = 256_000
    }
}
