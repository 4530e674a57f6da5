/*
 * Ready-to-show texts and rows for the live translation and insight panels, built by
 * LiveAssistantPresenter.
 */
package ai.ogin.voice.liveinsights

data class LiveAssistantPresentation(
    val translationStatusLabel: String,
    val captionHeadline: String,
    val captionMessage: String,
    val insightHeadline: String,
    val insightMessage: String,
    val translationOutputVisible: Boolean,
    val translations: List<LiveTranslationPresentation>,
    val insights: List<LiveInsightPresentation>,
)
