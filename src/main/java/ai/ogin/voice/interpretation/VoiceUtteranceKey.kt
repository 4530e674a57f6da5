/*
 * Identifies one translated utterance by session, live version, source segment and revision,
 * source text hash, target language and translated text hash, and validates each field at
 * construction. lineageId ignores revision and hashes, so all versions of a segment in one
 * language share it. stableId changes whenever the revision or either text hash changes. Both
 * derived IDs lowercase the language tag, so tags that differ only in case give the same IDs.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.LiveAssistantText
import ai.ogin.voice.liveinsights.LiveTranslation
import ai.ogin.voice.liveinsights.requireLanguageTag
import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireSessionId
import ai.ogin.voice.mobilecore.requireSha256

data class VoiceUtteranceKey(
    val sessionId: String,
    val sourceLiveVersion: Long,
    val sourceSegmentId: String,
    val sourceSegmentRevision: Long,
    val sourceTextSha256: String,
    val targetLanguageTag: String,
    val translatedTextSha256: String
) {
    init {
        requireSessionId(sessionId)
        require(sourceLiveVersion > 0)
        requirePortableId("source segment id", sourceSegmentId)
        require(sourceSegmentRevision > 0)
        requireSha256("source text sha256", sourceTextSha256)
        requireLanguageTag(targetLanguageTag)
        requireSha256("translated text sha256", translatedTextSha256)
    }

    val lineageId: String
        get() = listOf(sessionId, sourceSegmentId, targetLanguageTag.lowercase())
            .joinToString("\u0000")

    val stableId: String
        get() = "voice-" + LiveAssistantText.sha256(
            listOf(
                sessionId,
                sourceSegmentId,
                sourceSegmentRevision.toString(),
                sourceTextSha256,
                targetLanguageTag.lowercase(),
                translatedTextSha256
            ).joinToString("\u0000")
        )

    companion object {
        fun fromTranslation(translation: LiveTranslation): VoiceUtteranceKey =
            VoiceUtteranceKey(
                sessionId = translation.sessionId,
                sourceLiveVersion = translation.sourceLiveVersion,
                sourceSegmentId = translation.source.sourceSegmentId,
                sourceSegmentRevision = translation.source.sourceSegmentRevision,
                sourceTextSha256 = translation.source.sourceTextSha256,
                targetLanguageTag = translation.targetLanguageTag,
                translatedTextSha256 = LiveAssistantText.sha256(translation.translatedText)
            )
    }
}
