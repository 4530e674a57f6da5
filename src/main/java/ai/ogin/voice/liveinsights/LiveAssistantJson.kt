/*
 * Converts live-assistant preferences and snapshots to and from org.json objects, and each reader
 * demands exactly the key set its writer produces. Snapshots are written at schema version 2, with
 * nested preferences, translations and insights, and each translation and insight carries evidence
 * references; the readers go down through matching helpers in the same shape. A separate reader
 * accepts schema version 1 snapshots and widens them into the two-lane v2 model. Enums are stored
 * as lowercase names and matched back without regard to case. Any mismatch raises
 * IllegalArgumentException from require or JSONException from the org.json getters.
 */
package ai.ogin.voice.liveinsights

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; every function builds new JSON or model objects from its argument.
 */
internal object LiveAssistantJson {
    /**
     * Writes schema_version 1 next to the fields so preferencesFromJson can check it; this same
     * object is nested inside every snapshot.
     */
    fun preferencesToJson(preferences: LiveAssistantPreferences) =
        JSONObject().apply {
            put("schema_version", 1)
            put("target_language_tag", preferences.targetLanguageTag)
            put("view_mode", preferences.viewMode.wireName())
            put("translation_paused", preferences.translationPaused)
        }

    fun preferencesFromJson(json: JSONObject): LiveAssistantPreferences {
        // Key sets must match exactly, so a missing key or an unexpected extra key both fail;
        // adding a field means changing the writer, this set and the reader together.
        require(json.keys().asSequence().toSet() == PREFERENCES_FIELDS) {
            "assistant preferences field inventory is invalid"
        }
        // Checked after the key set, so a document with the right keys but another version is
        // still rejected.
        require(json.getInt("schema_version") == 1) {
            "assistant preferences schema is unsupported"
        }
        return LiveAssistantPreferences(
            targetLanguageTag = json.getString("target_language_tag"),
            viewMode = enumFromWireName<LiveTranslationViewMode>(json.getString("view_mode")),
            translationPaused = json.getBoolean("translation_paused"),
        )
    }

    /**
     * Lists are written in their existing order, and the nested preferences keep their own
     * schema_version 1, separate from the snapshot's 2.
     */
    fun snapshotToJson(snapshot: LiveAssistantSnapshot) =
        JSONObject().apply {
            put("schema_version", 2)
            put("kind", "ogin_android_live_assistant")
            put("session_id", snapshot.sessionId)
            put("version", snapshot.version)
            put("source_live_version", snapshot.sourceLiveVersion)
            put("translation_provider_configured", snapshot.translationProviderConfigured)
            put("translation_lane_version", snapshot.translationLaneVersion)
            put("translation_status", snapshot.translationStatus.wireName())
            put("insight_provider_kind", snapshot.insightProviderKind.wireName())
            put("insight_lane_version", snapshot.insightLaneVersion)
            put("insight_status", snapshot.insightStatus.wireName())
            put("preferences", preferencesToJson(snapshot.preferences))
            put("translations", JSONArray().apply {
                snapshot.translations.forEach { put(translationToJson(it)) }
            })
            put("insights", JSONArray().apply {
                snapshot.insights.forEach { put(insightToJson(it)) }
            })
        }

    /**
     * A v1 document fails the key-set check here because it has provider_configured instead of the
     * per-lane fields, so only snapshotFromLegacyJson can read it.
     */
    fun snapshotFromJson(json: JSONObject): LiveAssistantSnapshot {
        require(json.keys().asSequence().toSet() == SNAPSHOT_V2_FIELDS) {
            "assistant state field inventory is invalid"
        }
        require(json.getInt("schema_version") == 2) { "assistant state schema is unsupported" }
        // kind is a fixed marker and must equal the string snapshotToJson writes.
        require(json.getString("kind") == "ogin_android_live_assistant") {
            "assistant state kind is invalid"
        }
        return LiveAssistantSnapshot(
            sessionId = json.getString("session_id"),
            version = json.getLong("version"),
            sourceLiveVersion = json.getLong("source_live_version"),
            translationProviderConfigured = json.getBoolean("translation_provider_configured"),
            translationLaneVersion = json.getLong("translation_lane_version"),
            translationStatus = enumFromWireName<LiveTranslationStatus>(
                json.getString("translation_status"),
            ),
            insightProviderKind = enumFromWireName<LiveInsightProviderKind>(
                json.getString("insight_provider_kind"),
            ),
            insightLaneVersion = json.getLong("insight_lane_version"),
            insightStatus = enumFromWireName<LiveInsightStatus>(json.getString("insight_status")),
            preferences = preferencesFromJson(json.getJSONObject("preferences")),
            translations = json.getJSONArray("translations").mapObjects(
                ::translationFromJson,
            ),
            insights = json.getJSONArray("insights").mapObjects(::insightFromJson),
        )
    }

    /**
     * Maps schema v1 onto the v2 model: a v1 document with version 7 and provider_configured true
     * yields version, translationLaneVersion and insightLaneVersion all 7,
     * translationProviderConfigured true and insightProviderKind LEGACY_COMBINED.
     */
    fun snapshotFromLegacyJson(json: JSONObject): LiveAssistantSnapshot {
        require(json.keys().asSequence().toSet() == SNAPSHOT_V1_FIELDS) {
            "legacy assistant state field inventory is invalid"
        }
        require(json.getInt("schema_version") == 1) {
            "legacy assistant state schema is unsupported"
        }
        require(json.getString("kind") == "ogin_android_live_assistant") {
            "legacy assistant state kind is invalid"
        }
        val providerConfigured = json.getBoolean("provider_configured")
        val version = json.getLong("version")
        val translationStatus =
            enumFromWireName<LiveTranslationStatus>(json.getString("translation_status"))
        // MODEL_REQUIRED (stored as model_required) belongs only to later schemas, so a v1
        // document that carries it is rejected rather than converted.
        require(translationStatus != LiveTranslationStatus.MODEL_REQUIRED) {
            "legacy assistant state contains a status introduced after schema v1"
        }
        val preferences = preferencesFromJson(json.getJSONObject("preferences"))
        val translations = json.getJSONArray("translations").mapObjects(::translationFromJson)
        // Insights are parsed before the snapshot is built because whether they are empty is one
        // of the inputs to legacyInsightStatus.
        val insights = json.getJSONArray("insights").mapObjects(::insightFromJson)
        // Schema v1 had a single provider flag and version, shared by both lanes.
        return LiveAssistantSnapshot(
            sessionId = json.getString("session_id"),
            version = version,
            sourceLiveVersion = json.getLong("source_live_version"),
            translationProviderConfigured = providerConfigured,
            translationLaneVersion = version,
            translationStatus = translationStatus,
            insightProviderKind = if (providerConfigured) {
                // A configured v1 provider served both lanes, hence the combined kind; without
                // one, the insight lane gets NONE.
                LiveInsightProviderKind.LEGACY_COMBINED
            } else {
                LiveInsightProviderKind.NONE
            },
            insightLaneVersion = version,
            insightStatus = legacyInsightStatus(
                providerConfigured,
                translationStatus,
                insights.isNotEmpty(),
            ),
            preferences = preferences,
            translations = translations,
            insights = insights,
        )
    }

    /**
     * Mirrors translationFromJson key for key, and nests the source evidence as a full object.
     */
    private fun translationToJson(translation: LiveTranslation) =
        JSONObject().apply {
            put("translation_id", translation.translationId)
            put("session_id", translation.sessionId)
            put("source_live_version", translation.sourceLiveVersion)
            put("source", evidenceToJson(translation.source))
            put("target_language_tag", translation.targetLanguageTag)
            put("translated_text", translation.translatedText)
        }

    /**
     * Enforces TRANSLATION_FIELDS here, while evidenceFromJson enforces its own set on the nested
     * source.
     */
    private fun translationFromJson(json: JSONObject): LiveTranslation {
        require(json.keys().asSequence().toSet() == TRANSLATION_FIELDS) {
            "translation field inventory is invalid"
        }
        return LiveTranslation(
            translationId = json.getString("translation_id"),
            sessionId = json.getString("session_id"),
            sourceLiveVersion = json.getLong("source_live_version"),
            source = evidenceFromJson(json.getJSONObject("source")),
            targetLanguageTag = json.getString("target_language_tag"),
            translatedText = json.getString("translated_text"),
        )
    }

    /**
     * Timestamps are written exactly as held, as microsecond longs; nothing here or on read checks
     * that start comes before end.
     */
    private fun evidenceToJson(reference: LiveEvidenceReference) =
        JSONObject().apply {
            put("session_id", reference.sessionId)
            put("source_live_version", reference.sourceLiveVersion)
            put("source_segment_id", reference.sourceSegmentId)
            put("source_segment_revision", reference.sourceSegmentRevision)
            put("start_monotonic_us", reference.startMonotonicUs)
            put("end_monotonic_us", reference.endMonotonicUs)
            put("source_text_sha256", reference.sourceTextSha256)
            put("quote", reference.quote)
        }

    /**
     * Every field is required; the hash and quote are taken as plain strings with no format check.
     */
    private fun evidenceFromJson(json: JSONObject): LiveEvidenceReference {
        require(json.keys().asSequence().toSet() == EVIDENCE_FIELDS) {
            "assistant evidence field inventory is invalid"
        }
        return LiveEvidenceReference(
            sessionId = json.getString("session_id"),
            sourceLiveVersion = json.getLong("source_live_version"),
            sourceSegmentId = json.getString("source_segment_id"),
            sourceSegmentRevision = json.getLong("source_segment_revision"),
            startMonotonicUs = json.getLong("start_monotonic_us"),
            endMonotonicUs = json.getLong("end_monotonic_us"),
            sourceTextSha256 = json.getString("source_text_sha256"),
            quote = json.getString("quote"),
        )
    }

    private fun insightToJson(insight: LiveInsight) =
        JSONObject().apply {
            put("insight_id", insight.insightId)
            put("session_id", insight.sessionId)
            put("source_live_version", insight.sourceLiveVersion)
            put("type", insight.type.wireName())
            put("text", insight.text)
            put("evidence", JSONArray().apply {
                insight.evidence.forEach { put(evidenceToJson(it)) }
            })
            // A null owner or due date is written as JSONObject.NULL, because org.json's put
            // removes the key when given a null value, and the reader's key-set check would then
            // fail.
            put("owner", insight.owner ?: JSONObject.NULL)
            put("due_date", insight.dueDate ?: JSONObject.NULL)
        }

    private fun insightFromJson(json: JSONObject): LiveInsight {
        require(json.keys().asSequence().toSet() == INSIGHT_FIELDS) {
            "assistant insight field inventory is invalid"
        }
        // isNull is also true for an absent key, but the key-set check has already guaranteed
        // presence, so owner and dueDate become null only from an explicit JSON null.
        return LiveInsight(
            insightId = json.getString("insight_id"),
            sessionId = json.getString("session_id"),
            sourceLiveVersion = json.getLong("source_live_version"),
            type = enumFromWireName<LiveInsightType>(json.getString("type")),
            text = json.getString("text"),
            evidence = json.getJSONArray("evidence").mapObjects(::evidenceFromJson),
            owner = if (json.isNull("owner")) null else json.getString("owner"),
            dueDate = if (json.isNull("due_date")) null else json.getString("due_date"),
        )
    }

    /**
     * Locale.ROOT keeps the lowercase form the same whatever the device locale; MODEL_REQUIRED
     * becomes model_required.
     */
    private fun Enum<*>.wireName(): String = name.lowercase(Locale.ROOT)

    /**
     * Scans the constants and compares ignoring case, so model_required and MODEL_REQUIRED both
     * decode; the error names the enum type but not the rejected value.
     */
    internal inline fun <reified T : Enum<T>> enumFromWireName(value: String): T =
        enumValues<T>().firstOrNull { it.name.equals(value, ignoreCase = true) }
            ?: throw IllegalArgumentException("unknown ${T::class.java.simpleName}")

    /**
     * Each set lists exactly the keys its writer emits, and the readers compare for equality, not
     * containment.
     */
    private val PREFERENCES_FIELDS = setOf(
        "schema_version", "target_language_tag", "view_mode", "translation_paused",
    )
    /**
     * v1 had one provider flag and one version; the v2 set below splits them per lane and adds the
     * insight provider kind and status.
     */
    private val SNAPSHOT_V1_FIELDS = setOf(
        "schema_version", "kind", "session_id", "version", "source_live_version",
        "provider_configured", "translation_status", "preferences", "translations", "insights",
    )
    private val SNAPSHOT_V2_FIELDS = setOf(
        "schema_version", "kind", "session_id", "version", "source_live_version",
        "translation_provider_configured", "translation_lane_version", "translation_status",
        "insight_provider_kind", "insight_lane_version", "insight_status", "preferences",
        "translations", "insights",
    )
    private val TRANSLATION_FIELDS = setOf(
        "translation_id", "session_id", "source_live_version", "source",
        "target_language_tag", "translated_text",
    )
    private val EVIDENCE_FIELDS = setOf(
        "session_id", "source_live_version", "source_segment_id", "source_segment_revision",
        "start_monotonic_us", "end_monotonic_us", "source_text_sha256", "quote",
    )
    /**
     * owner and due_date stay required keys even when their values are null.
     */
    private val INSIGHT_FIELDS = setOf(
        "insight_id", "session_id", "source_live_version", "type", "text",
        "evidence", "owner", "due_date",
    )
}
