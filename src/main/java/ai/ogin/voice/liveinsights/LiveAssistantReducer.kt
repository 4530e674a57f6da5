/*
 * Holds the live assistant's state as immutable snapshots and moves it forward with pure
 * transition functions: each call checks its preconditions with require and returns either the
 * same snapshot or a copy. Each snapshot has two lanes, translation and insight. Each lane has its
 * own status, its own result list and its own lane version. The overall version rises by one on
 * every real change. Provider results arrive as batches stamped with the version they were built
 * against, so a batch built on older state is rejected instead of overwriting newer state. A
 * source LIVE version change clears both lanes' results, and stop freezes both lanes.
 */
package ai.ogin.voice.liveinsights

import ai.ogin.voice.mobilecore.requireSessionId

/**
 * Stateless, so callers must keep the latest returned snapshot and pass it to the next call; a
 * stale snapshot loses whatever changed in between.
 */
internal object LiveAssistantReducer {
    /**
     * Caps the source-segment window passed to batch validation; a larger list is rejected before
     * any segment is examined.
     */
    private const val MAX_SOURCE_SEGMENTS_PER_BATCH = 512

    /**
     * Both counters start at 0. Translation setup defaults to the combined providerConfigured
     * flag, and the insight kind defaults to LEGACY_COMBINED when that flag is true, otherwise
     * NONE.
     */
    fun initial(
        sessionId: String,
        sourceLiveVersion: Long = 0,
        preferences: LiveAssistantPreferences = LiveAssistantPreferences(),
        providerConfigured: Boolean = false,
        translationProviderConfigured: Boolean = providerConfigured,
        insightProviderKind: LiveInsightProviderKind =
            if (providerConfigured) LiveInsightProviderKind.LEGACY_COMBINED
            else LiveInsightProviderKind.NONE,
    ): LiveAssistantSnapshot {
        requireSessionId(sessionId)
        require(sourceLiveVersion >= 0)
        return LiveAssistantSnapshot(
            sessionId = sessionId,
            version = 0,
            sourceLiveVersion = sourceLiveVersion,
            translationProviderConfigured = translationProviderConfigured,
            translationLaneVersion = 0,
            translationStatus = when {
                // The configuration check comes before the pause check, so an unconfigured
                // provider reports NOT_CONFIGURED even when the preferences say paused.
                !translationProviderConfigured -> LiveTranslationStatus.NOT_CONFIGURED
                preferences.translationPaused -> LiveTranslationStatus.PAUSED
                else -> LiveTranslationStatus.CONNECTING
            },
            insightProviderKind = insightProviderKind,
            insightLaneVersion = 0,
            insightStatus = if (insightProviderKind == LiveInsightProviderKind.NONE) {
                LiveInsightStatus.NOT_CONFIGURED
            } else {
                LiveInsightStatus.WAITING_FOR_TRANSCRIPT
            },
            preferences = preferences,
            translations = emptyList(),
            insights = emptyList(),
        )
    }

    /**
     * Starts a new transcript generation. Both lanes' results are dropped, and both lane versions
     * move forward so that batches built for the old generation fail their version checks.
     */
    fun beginSourceVersion(
        current: LiveAssistantSnapshot,
        newSourceLiveVersion: Long,
    ): LiveAssistantSnapshot {
        // The new version must be strictly greater; passing the current value again throws instead
        // of silently clearing results.
        require(newSourceLiveVersion > current.sourceLiveVersion) {
            "source LIVE version must advance"
        }
        // Math.addExact throws ArithmeticException rather than wrapping if a counter would pass
        // Long.MAX_VALUE; every transition below counts the same way.
        return current.copy(
            version = Math.addExact(current.version, 1),
            sourceLiveVersion = newSourceLiveVersion,
            translationLaneVersion = Math.addExact(current.translationLaneVersion, 1),
            translationStatus = readyTranslationStatus(current),
            insightLaneVersion = Math.addExact(current.insightLaneVersion, 1),
            insightStatus = readyInsightStatus(current),
            translations = emptyList(),
            insights = emptyList(),
        )
    }

    /**
     * Runs two separate transitions, so changing both lanes raises the version by two; for
     * example, version 4 becomes 6. If either lane is stopped and would change, the call throws.
     */
    fun setProviderConfigured(
        current: LiveAssistantSnapshot,
        configured: Boolean,
    ): LiveAssistantSnapshot {
        val translation = setTranslationProviderConfigured(current, configured)
        val kind = if (configured) {
            LiveInsightProviderKind.LEGACY_COMBINED
        } else {
            LiveInsightProviderKind.NONE
        }
        return setInsightProviderKind(translation, kind)
    }

    fun setTranslationProviderConfigured(
        current: LiveAssistantSnapshot,
        configured: Boolean,
    ): LiveAssistantSnapshot {
        // The early return comes before the STOPPED check, so asking a stopped lane for its
        // existing setting is a no-op and does not throw.
        if (current.translationProviderConfigured == configured) return current
        require(current.translationStatus != LiveTranslationStatus.STOPPED) {
            "a stopped translation lane cannot be reconfigured"
        }
        // Only the translation lane is reset; insight state and the insight lane version are left
        // as they were.
        return current.copy(
            version = Math.addExact(current.version, 1),
            translationProviderConfigured = configured,
            translationLaneVersion = Math.addExact(current.translationLaneVersion, 1),
            translationStatus = when {
                !configured -> LiveTranslationStatus.NOT_CONFIGURED
                current.preferences.translationPaused -> LiveTranslationStatus.PAUSED
                else -> LiveTranslationStatus.CONNECTING
            },
            translations = emptyList(),
        )
    }

    /**
     * Marks the lane as unconfigured, with MODEL_REQUIRED as the reason. The call is a no-op only
     * if the lane is already in exactly that combination.
     */
    fun markTranslationModelRequired(current: LiveAssistantSnapshot): LiveAssistantSnapshot {
        if (!current.translationProviderConfigured &&
            current.translationStatus == LiveTranslationStatus.MODEL_REQUIRED
        ) return current
        require(current.translationStatus != LiveTranslationStatus.STOPPED) {
            "a stopped translation lane cannot change availability"
        }
        return current.copy(
            version = Math.addExact(current.version, 1),
            translationProviderConfigured = false,
            translationLaneVersion = Math.addExact(current.translationLaneVersion, 1),
            translationStatus = LiveTranslationStatus.MODEL_REQUIRED,
            translations = emptyList(),
        )
    }

    /**
     * Same shape as markTranslationModelRequired, but the resulting status is NOT_CONFIGURED. A
     * lane in MODEL_REQUIRED therefore still changes here and gets a new lane version.
     */
    fun markTranslationUnavailable(current: LiveAssistantSnapshot): LiveAssistantSnapshot {
        if (!current.translationProviderConfigured &&
            current.translationStatus == LiveTranslationStatus.NOT_CONFIGURED
        ) return current
        require(current.translationStatus != LiveTranslationStatus.STOPPED) {
            "a stopped translation lane cannot change availability"
        }
        return current.copy(
            version = Math.addExact(current.version, 1),
            translationProviderConfigured = false,
            translationLaneVersion = Math.addExact(current.translationLaneVersion, 1),
            translationStatus = LiveTranslationStatus.NOT_CONFIGURED,
            translations = emptyList(),
        )
    }

    /**
     * Any change of kind resets the lane, even a switch between two non-NONE kinds. Such a switch
     * clears insights and returns to WAITING_FOR_TRANSCRIPT.
     */
    fun setInsightProviderKind(
        current: LiveAssistantSnapshot,
        kind: LiveInsightProviderKind,
    ): LiveAssistantSnapshot {
        if (current.insightProviderKind == kind) return current
        require(current.insightStatus != LiveInsightStatus.STOPPED) {
            "a stopped insight lane cannot be reconfigured"
        }
        return current.copy(
            version = Math.addExact(current.version, 1),
            insightProviderKind = kind,
            insightLaneVersion = Math.addExact(current.insightLaneVersion, 1),
            insightStatus = when (kind) {
                LiveInsightProviderKind.NONE -> LiveInsightStatus.NOT_CONFIGURED
                else -> LiveInsightStatus.WAITING_FOR_TRANSCRIPT
            },
            insights = emptyList(),
        )
    }

    /**
     * Raises the overall version but not the translation lane version. A translation batch already
     * in flight can therefore still match the lane, and it is then checked against the new target
     * language.
     */
    fun updatePreferences(
        current: LiveAssistantSnapshot,
        preferences: LiveAssistantPreferences,
    ): LiveAssistantSnapshot {
        if (current.preferences == preferences) return current
        // Tags are compared case-insensitively, so "en-US" to "en-us" keeps the translations but
        // still stores the new preferences and raises the version.
        val targetChanged = !current.preferences.targetLanguageTag
            .equals(preferences.targetLanguageTag, ignoreCase = true)
        // The insight lane is never touched by preference changes.
        return current.copy(
            version = Math.addExact(current.version, 1),
            translationStatus = when {
                // The order matters. STOPPED wins over everything, then a missing provider, then
                // pausing. Resuming or retargeting forces CONNECTING, and any other change keeps
                // the current status, such as RETRYING.
                current.translationStatus == LiveTranslationStatus.STOPPED ->
                    LiveTranslationStatus.STOPPED
                !current.translationProviderConfigured -> LiveTranslationStatus.NOT_CONFIGURED
                preferences.translationPaused -> LiveTranslationStatus.PAUSED
                current.preferences.translationPaused || targetChanged ->
                    LiveTranslationStatus.CONNECTING
                else -> current.translationStatus
            },
            preferences = preferences,
            translations = if (targetChanged) emptyList() else current.translations,
        )
    }

    /**
     * Compare-and-set style update. The caller passes the lane version it saw, and any transition
     * in between makes this throw. Because a real change raises the lane version, a caller that
     * marks twice in a row must use the version from the returned snapshot.
     */
    fun markStatus(
        current: LiveAssistantSnapshot,
        expectedTranslationLaneVersion: Long,
        status: LiveTranslationStatus,
    ): LiveAssistantSnapshot {
        require(current.translationLaneVersion == expectedTranslationLaneVersion) {
            "translation state changed concurrently"
        }
        require(current.translationProviderConfigured) {
            "translation provider is not configured"
        }
        require(!current.preferences.translationPaused) { "translation is paused" }
        require(current.translationStatus != LiveTranslationStatus.STOPPED) {
            "assistant is stopped"
        }
        // Only these transient connection states may be set here. Results-bearing states and the
        // configuration, pause and stop states come only from their dedicated transitions.
        require(
            status in setOf(
                LiveTranslationStatus.CONNECTING,
                LiveTranslationStatus.RETRYING,
                LiveTranslationStatus.DEGRADED,
            ),
        ) { "status requires a dedicated state transition" }
        // The repeat check runs after all the requires, so a stale expected version throws even
        // when the status would not change.
        if (current.translationStatus == status) return current
        return current.copy(
            version = Math.addExact(current.version, 1),
            translationLaneVersion = Math.addExact(current.translationLaneVersion, 1),
            translationStatus = status,
        )
    }

    /**
     * Insight counterpart of markStatus, guarded the same way by the expected lane version.
     */
    fun markInsightStatus(
        current: LiveAssistantSnapshot,
        expectedInsightLaneVersion: Long,
        status: LiveInsightStatus,
    ): LiveAssistantSnapshot {
        require(current.insightLaneVersion == expectedInsightLaneVersion) {
            "insight state changed concurrently"
        }
        require(current.insightProviderKind != LiveInsightProviderKind.NONE) {
            "insight provider is not configured"
        }
        require(current.insightStatus != LiveInsightStatus.STOPPED) {
            "insight lane is stopped"
        }
        require(status in setOf(LiveInsightStatus.WAITING_FOR_TRANSCRIPT, LiveInsightStatus.DEGRADED)) {
            "insight status requires a dedicated state transition"
        }
        if (current.insightStatus == status) return current
        return current.copy(
            version = Math.addExact(current.version, 1),
            insightLaneVersion = Math.addExact(current.insightLaneVersion, 1),
            insightStatus = status,
            insights = if (status == LiveInsightStatus.WAITING_FOR_TRANSCRIPT) {
                emptyList()
            } else {
                current.insights
            },
        )
    }

    /**
     * Splits one combined provider batch into a translation batch and an insight batch. Staleness
     * is checked once, against the overall version. The two sub-batches are stamped with the
     * current lane versions, so their own lane checks pass. The version rises by two; for example,
     * 5 becomes 7.
     */
    fun applyProviderBatch(
        current: LiveAssistantSnapshot,
        batch: LiveAssistantProviderBatch,
        sourceSegments: List<LiveAssistantSourceSegment>,
    ): LiveAssistantSnapshot {
        require(batch.baseAssistantVersion == current.version) {
            "provider batch targets stale assistant state"
        }
        val translated = applyTranslationBatch(
            current = current,
            batch = LiveTranslationProviderBatch(
                sessionId = batch.sessionId,
                sourceLiveVersion = batch.sourceLiveVersion,
                baseTranslationLaneVersion = current.translationLaneVersion,
                connectionAttemptId = batch.connectionAttemptId,
                status = batch.status,
                translations = batch.translations,
            ),
            sourceSegments = sourceSegments,
        )
        // This check runs after the translation step, but that result is only a local value, so a
        // failure here leaves the caller's snapshot unchanged.
        require(translated.insightProviderKind != LiveInsightProviderKind.NONE) {
            "insight provider is not configured"
        }
        return applyInsightBatch(
            current = translated,
            batch = LiveInsightProviderBatch(
                sessionId = batch.sessionId,
                sourceLiveVersion = batch.sourceLiveVersion,
                baseInsightLaneVersion = translated.insightLaneVersion,
                providerRunId = batch.connectionAttemptId,
                status = if (batch.status == LiveTranslationStatus.DEGRADED) {
                    LiveInsightStatus.DEGRADED
                } else {
                    LiveInsightStatus.LIVE
                },
                insights = batch.insights,
            ),
            sourceSegments = sourceSegments,
        )
    }

    /**
     * Preconditions are checked from lane state to batch identity to each translation. Any failure
     * throws, so a partially valid batch never changes state.
     */
    fun applyTranslationBatch(
        current: LiveAssistantSnapshot,
        batch: LiveTranslationProviderBatch,
        sourceSegments: List<LiveAssistantSourceSegment>,
    ): LiveAssistantSnapshot {
        require(current.translationProviderConfigured) { "translation provider is not configured" }
        require(!current.preferences.translationPaused) { "translation is paused" }
        require(current.translationStatus != LiveTranslationStatus.STOPPED) {
            "translation lane is stopped"
        }
        require(batch.baseTranslationLaneVersion == current.translationLaneVersion) {
            "translation batch targets stale lane state"
        }
        require(batch.sessionId == current.sessionId) { "provider batch belongs to another session" }
        require(batch.sourceLiveVersion == current.sourceLiveVersion) {
            "provider batch belongs to another LIVE version"
        }
        // Built once per batch so each translation's evidence lookup is a map lookup. An empty
        // window makes any translation fail, but a batch with no translations still passes.
        val sourcesById = validatedSources(current, sourceSegments)

        batch.translations.forEach { translation ->
            require(translation.sessionId == current.sessionId) {
                "translation belongs to another session"
            }
            require(translation.sourceLiveVersion == current.sourceLiveVersion) {
                "translation belongs to another LIVE version"
            }
            // A translation must cite a window segment and match the current target tag, ignoring
            // case.
            require(
                translation.targetLanguageTag.equals(
                    current.preferences.targetLanguageTag,
                    ignoreCase = true,
                ),
            ) { "translation targets a different language" }
            validateEvidence(translation.source, sourcesById)
        }

        // The batch replaces the translations and the status outright; nothing is merged with
        // earlier results. The status is taken exactly as the batch gives it.
        return current.copy(
            version = Math.addExact(current.version, 1),
            translationLaneVersion = Math.addExact(current.translationLaneVersion, 1),
            translationStatus = batch.status,
            translations = batch.translations.toList(),
        )
    }

    /**
     * Same validation sequence as applyTranslationBatch, except for the translation-only checks
     * (configuration flag, pause, target language). Each insight may cite any number of evidence
     * references, and every one must check out.
     */
    fun applyInsightBatch(
        current: LiveAssistantSnapshot,
        batch: LiveInsightProviderBatch,
        sourceSegments: List<LiveAssistantSourceSegment>,
    ): LiveAssistantSnapshot {
        require(current.insightProviderKind != LiveInsightProviderKind.NONE) {
            "insight provider is not configured"
        }
        require(current.insightStatus != LiveInsightStatus.STOPPED) { "insight lane is stopped" }
        require(batch.baseInsightLaneVersion == current.insightLaneVersion) {
            "insight batch targets stale lane state"
        }
        require(batch.sessionId == current.sessionId) {
            "insight batch belongs to another session"
        }
        require(batch.sourceLiveVersion == current.sourceLiveVersion) {
            "insight batch belongs to another LIVE version"
        }
        val sourcesById = validatedSources(current, sourceSegments)
        batch.insights.forEach { insight ->
            require(insight.sessionId == current.sessionId) {
                "insight belongs to another session"
            }
            require(insight.sourceLiveVersion == current.sourceLiveVersion) {
                "insight belongs to another LIVE version"
            }
            insight.evidence.forEach { evidence -> validateEvidence(evidence, sourcesById) }
        }
        // An insight batch with an empty list clears the displayed insights while still raising
        // both versions.
        return current.copy(
            version = Math.addExact(current.version, 1),
            insightLaneVersion = Math.addExact(current.insightLaneVersion, 1),
            insightStatus = batch.status,
            insights = batch.insights.toList(),
        )
    }

    /**
     * A no-op only when both lanes are already stopped. Otherwise both lane versions rise, even
     * for a lane that was already stopped, and any in-flight batch for either lane becomes stale.
     */
    fun stop(current: LiveAssistantSnapshot): LiveAssistantSnapshot {
        if (current.translationStatus == LiveTranslationStatus.STOPPED &&
            current.insightStatus == LiveInsightStatus.STOPPED
        ) return current
        // Translations and insights are kept, so the last results stay visible after stopping.
        return current.copy(
            version = Math.addExact(current.version, 1),
            translationLaneVersion = Math.addExact(current.translationLaneVersion, 1),
            translationStatus = LiveTranslationStatus.STOPPED,
            insightLaneVersion = Math.addExact(current.insightLaneVersion, 1),
            insightStatus = LiveInsightStatus.STOPPED,
        )
    }

    /**
     * Delegates to LiveAssistantPresenter; nothing here changes the snapshot.
     */
    fun present(snapshot: LiveAssistantSnapshot): LiveAssistantPresentation =
        LiveAssistantPresenter.present(snapshot)

    /**
     * Evidence must refer to exactly one whole source segment: same id, session, version and
     * revision, identical start and end times, and the same text hash. The quote only needs to
     * appear somewhere within that segment's text.
     */
    private fun validateEvidence(
        evidence: LiveEvidenceReference,
        sourcesById: Map<String, LiveAssistantSourceSegment>,
    ) {
        // Only segments in the window passed with the batch can be cited, so evidence for a
        // segment outside that window fails here.
        val source = requireNotNull(sourcesById[evidence.sourceSegmentId]) {
            "evidence source segment is outside the accepted window"
        }
        // Only stable source segments may be cited as evidence.
        require(source.stability == LiveSourceStability.STABLE) {
            "provider evidence cannot cite an interim source segment"
        }
        require(evidence.sessionId == source.sessionId) { "evidence session does not match source" }
        require(evidence.sourceLiveVersion == source.liveVersion) {
            "evidence LIVE version does not match source"
        }
        require(evidence.sourceSegmentRevision == source.revision) {
            "evidence revision does not match source"
        }
        // Bounds must match exactly; an evidence span that lies inside a segment but starts later
        // still fails.
        require(evidence.startMonotonicUs == source.startMonotonicUs) {
            "evidence start is outside source bounds"
        }
        require(evidence.endMonotonicUs == source.endMonotonicUs) {
            "evidence end is outside source bounds"
        }
        require(evidence.sourceTextSha256 == source.textSha256) {
            "evidence text hash does not match source"
        }
        // A plain case-sensitive substring check on the stored text.
        require(source.text.contains(evidence.quote)) {
            "evidence quote is not present in source text"
        }
    }

    /**
     * Checks the window itself, not just the cited segments, so one segment from another session
     * or version rejects the whole batch.
     */
    private fun validatedSources(
        current: LiveAssistantSnapshot,
        sourceSegments: List<LiveAssistantSourceSegment>,
    ): Map<String, LiveAssistantSourceSegment> {
        require(sourceSegments.size <= MAX_SOURCE_SEGMENTS_PER_BATCH) {
            "source segment window is oversized"
        }
        sourceSegments.forEach { source ->
            require(source.sessionId == current.sessionId) {
                "source segment belongs to another session"
            }
            require(source.liveVersion == current.sourceLiveVersion) {
                "source segment belongs to another LIVE version"
            }
        }
        // Duplicate ids are rejected because associateBy would otherwise keep only the last
        // segment with that id.
        require(sourceSegments.map { it.segmentId }.distinct().size == sourceSegments.size) {
            "source segment ids must be unique"
        }
        return sourceSegments.associateBy { it.segmentId }
    }

    /**
     * Mirrors the status logic in initial, but keeps STOPPED, so starting a new source version
     * never revives a stopped lane.
     */
    private fun readyTranslationStatus(current: LiveAssistantSnapshot): LiveTranslationStatus =
        when {
            current.translationStatus == LiveTranslationStatus.STOPPED ->
                LiveTranslationStatus.STOPPED
            !current.translationProviderConfigured -> LiveTranslationStatus.NOT_CONFIGURED
            current.preferences.translationPaused -> LiveTranslationStatus.PAUSED
            else -> LiveTranslationStatus.CONNECTING
        }

    /**
     * Insight counterpart: STOPPED stays stopped, NONE means not configured, and any other kind
     * waits for new transcript.
     */
    private fun readyInsightStatus(current: LiveAssistantSnapshot): LiveInsightStatus =
        when {
            current.insightStatus == LiveInsightStatus.STOPPED -> LiveInsightStatus.STOPPED
            current.insightProviderKind == LiveInsightProviderKind.NONE ->
                LiveInsightStatus.NOT_CONFIGURED
            else -> LiveInsightStatus.WAITING_FOR_TRANSCRIPT
        }
}
