/*
 * Decides whether a translation pair runs on device, needs a model download, or is unsupported,
 * and picks the best on-device model pair for a request. Both public functions normalize the
 * requested tags through SystemTranslationLanguageTags and test each descriptor with
 * languageModelMatches. The object holds no state.
 */
package ai.ogin.voice.liveinsights

import java.util.Locale

/** Pure policy helpers that match translation capabilities against requested language pairs. */
internal object SystemTranslationCapabilityPolicy {
    fun availability(
        sourceLanguageTag: String,
        targetLanguageTag: String,
        capabilities: Collection<SystemTranslationCapabilityDescriptor>,
    ): SystemTranslationAvailability {
        // A tag that fails normalization makes the pair unsupported instead of throwing.
        val source = SystemTranslationLanguageTags.normalize(sourceLanguageTag)
            ?: return SystemTranslationAvailability.UNSUPPORTED
        val target = SystemTranslationLanguageTags.normalize(targetLanguageTag)
            ?: return SystemTranslationAvailability.UNSUPPORTED
        // Compared after normalization, so en-us to EN-US counts as the same language and is
        // rejected.
        if (source == target) return SystemTranslationAvailability.UNSUPPORTED

        // No matching descriptor, including an empty list, leaves an empty set and so UNSUPPORTED.
        val exactStates = capabilities
            .asSequence()
            .filter { capability ->
                languageModelMatches(source, capability.sourceLanguageTag) &&
                    languageModelMatches(target, capability.targetLanguageTag)
            }
            .map(SystemTranslationCapabilityDescriptor::state)
            .toSet()
        // One ON_DEVICE match beats any download state regardless of descriptor order; UNAVAILABLE
        // counts the same as no match.
        return when {
            SystemTranslationCapabilityState.ON_DEVICE in exactStates ->
                SystemTranslationAvailability.READY

            SystemTranslationCapabilityState.DOWNLOADABLE in exactStates ||
                SystemTranslationCapabilityState.DOWNLOADING in exactStates ->
                SystemTranslationAvailability.MODEL_DOWNLOAD_REQUIRED

            else -> SystemTranslationAvailability.UNSUPPORTED
        }
    }

    fun onDeviceModelPair(
        sourceLanguageTag: String,
        targetLanguageTag: String,
        capabilities: Collection<SystemTranslationCapabilityDescriptor>,
    ): SystemTranslationModelPair? {
        val source = SystemTranslationLanguageTags.normalize(sourceLanguageTag) ?: return null
        val target = SystemTranslationLanguageTags.normalize(targetLanguageTag) ?: return null
        // Identical source and target are not rejected here, and descriptors with unparseable tags
        // are skipped rather than failing the call.
        return capabilities
            .asSequence()
            .filter { it.state == SystemTranslationCapabilityState.ON_DEVICE }
            .mapNotNull { capability ->
                val capabilitySource = SystemTranslationLanguageTags.normalize(capability.sourceLanguageTag)
                    ?: return@mapNotNull null
                val capabilityTarget = SystemTranslationLanguageTags.normalize(capability.targetLanguageTag)
                    ?: return@mapNotNull null
                if (!languageModelMatches(source, capabilitySource) ||
                    !languageModelMatches(target, capabilityTarget)
                ) {
                    return@mapNotNull null
                }
                // Scores 0 to 2 for sides matching exactly: request en-US to fr against on-device
                // en to fr and en-US to fr scores 1 and 2, so en-US to fr wins; ties fall to
                // alphabetical source then target, so the choice does not depend on input order.
                val exactness = (if (capabilitySource == source) 1 else 0) +
                    (if (capabilityTarget == target) 1 else 0)
                exactness to SystemTranslationModelPair(capabilitySource, capabilityTarget)
            }
            .sortedWith(
                compareByDescending<Pair<Int, SystemTranslationModelPair>> { it.first }
                    .thenBy { it.second.sourceLanguageTag }
                    .thenBy { it.second.targetLanguageTag },
            )
            .map { it.second }
            .firstOrNull()
    }

    /** A region-less capability also covers requests for a regional form of the same language. */
    private fun languageModelMatches(
        requestedTag: String,
        capabilityTag: String,
    ): Boolean {
        val requested = SystemTranslationLanguageTags.normalize(requestedTag) ?: return false
        val capability = SystemTranslationLanguageTags.normalize(capabilityTag) ?: return false
        if (requested == capability) return true

        // Fallback runs one way: request en-US matches capability en but not the reverse, and
        // zh-Hant-TW matches zh-Hant but not zh since scripts must agree.
        val requestedLocale = Locale.forLanguageTag(requested)
        val capabilityLocale = Locale.forLanguageTag(capability)
        return requestedLocale.language == capabilityLocale.language &&
            requestedLocale.script == capabilityLocale.script &&
            requestedLocale.variant == capabilityLocale.variant &&
            capabilityLocale.country.isBlank()
    }
}
