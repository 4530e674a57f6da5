/*
 * Immutable record of one interpretation session's state. The init block checks its invariants, so
 * every instance satisfies them, whether it is built directly, parsed from JSON or produced by
 * initial. Callers change state by creating a new snapshot.
 */
package ai.ogin.voice.interpretation

import ai.ogin.voice.liveinsights.requireLanguageTag
import ai.ogin.voice.mobilecore.requirePortableId
import ai.ogin.voice.mobilecore.requireReasonCode
import ai.ogin.voice.mobilecore.requireSessionId

data class VoiceInterpretationSnapshot(
  val sessionId: String,
  val version: Long,
  val status: VoiceInterpretationStatus,
  val preferences: VoiceInterpretationPreferences,
  val targetLanguageTag: String,
  val capability: TextToSpeechCapabilitySnapshot,
  val outputRoute: VoiceOutputRoute,
  val queuedCount: Int,
  val activeUtteranceId: String? = null,
  val lastSpokenUtteranceId: String? = null,
  val recentUtteranceIds: List<String> = emptyList(),
  val echoWarning: Boolean = false,
  val reasonCode: String? = null,
) {
  init {
    requireSessionId(sessionId)
    require(version >= 0)
    requireLanguageTag(targetLanguageTag)
    // The capability must describe the same target language, ignoring case, so "en-US" and "en-us"
    // both pass.
    require(capability.targetLanguageTag.equals(targetLanguageTag, ignoreCase = true))
    require(queuedCount in 0..MAX_QUEUE_DEPTH)
    activeUtteranceId?.let { requirePortableId("active utterance id", it) }
    lastSpokenUtteranceId?.let { requirePortableId("last spoken utterance id", it) }
    require(recentUtteranceIds.size <= MAX_RECENT_UTTERANCE_IDS)
    // Comparing sizes before and after distinct() rejects duplicates: ["a", "b", "a"] gives 2
    // against 3 and fails.
    require(recentUtteranceIds.distinct().size == recentUtteranceIds.size)
    recentUtteranceIds.forEach { requirePortableId("recent utterance id", it) }
    reasonCode?.let { requireReasonCode(it) }
    // Only SPEAKING requires an active utterance id; any other status may have one or not.
    require(status != VoiceInterpretationStatus.SPEAKING || activeUtteranceId != null)
    // An echo warning is only allowed while output goes to the speaker.
    require(!echoWarning || outputRoute == VoiceOutputRoute.SPEAKER)
  }

  companion object {
    const val MAX_QUEUE_DEPTH = 32
    const val MAX_RECENT_UTTERANCE_IDS = 256

    /**
     * Builds the version-0 starting state with an empty queue and a blocked output route. Status
     * and reason code both come from preferences.enabled: INITIALIZING with "tts_initializing", or
     * DISABLED with "interpretation_disabled".
     */
    fun initial(
      sessionId: String,
      preferences: VoiceInterpretationPreferences,
      targetLanguageTag: String,
    ): VoiceInterpretationSnapshot =
      VoiceInterpretationSnapshot(
        sessionId = sessionId,
        version = 0,
        status =
          if (preferences.enabled) {
            VoiceInterpretationStatus.INITIALIZING
          } else {
            VoiceInterpretationStatus.DISABLED
          },
        preferences = preferences,
        targetLanguageTag = targetLanguageTag,
        capability =
          TextToSpeechCapabilitySnapshot.initializing(targetLanguageTag),
        outputRoute = VoiceOutputRoute.BLOCKED_NO_HEADPHONES,
        queuedCount = 0,
        reasonCode =
          if (preferences.enabled) "tts_initializing"
          else "interpretation_disabled",
      )
  }
}
