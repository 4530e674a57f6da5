/*
 * Converts a CaptureSnapshot and its SoftwareMuteInterval list to and from org.json objects with
 * snake_case keys. toJson writes every field and puts JSONObject.NULL for absent optional values,
 * so every key is present in the output. fromJson reads core fields strictly, so a missing one
 * throws JSONException, while newer or optional fields fall back to defaults when absent. The
 * nullable* helpers treat a missing key and an explicit JSON null the same, which keeps both kinds
 * of document readable.
 */
package ai.ogin.voice.capture

import org.json.JSONArray
import org.json.JSONObject

/**
 * Key names here must match the ones fromJson reads, since the two functions are the only mapping
 * between the snapshot and its stored form.
 */
internal fun CaptureSnapshot.toJson(): JSONObject = JSONObject().apply {
    put("schema_version", schemaVersion)
    put("version", version)
    put("session_id", sessionId)
    put("meeting_id", meetingId)
    put("workspace_id", workspaceId)
    // Phases are stored lowercase and uppercased again before CapturePhase.valueOf, so the round
    // trip only works while the enum constant names are fully uppercase.
    put("phase", phase.name.lowercase())
    // JSONObject.NULL is used because putting a Kotlin null into org.json removes the key instead
    // of recording it as null.
    put("recoverable_from", recoverableFrom?.name?.lowercase() ?: JSONObject.NULL)
    put("created_at_epoch_ms", createdAtEpochMs)
    put("started_at_epoch_ms", startedAtEpochMs ?: JSONObject.NULL)
    put("active_started_elapsed_ms", activeStartedElapsedMs ?: JSONObject.NULL)
    put("accumulated_duration_ms", accumulatedDurationMs)
    put("heartbeat_epoch_ms", heartbeatEpochMs)
    put("device_id", deviceId ?: JSONObject.NULL)
    put("device_fingerprint", deviceFingerprint ?: JSONObject.NULL)
    put("device_display_name", deviceDisplayName ?: JSONObject.NULL)
    put("device_transport", deviceTransport ?: JSONObject.NULL)
    put("sample_rate_hz", sampleRateHz ?: JSONObject.NULL)
    put("channel_count", channelCount ?: JSONObject.NULL)
    put("requested_channel_count", requestedChannelCount ?: JSONObject.NULL)
    put("requested_channel_mode", requestedChannelMode)
    put("audio_source", audioSource ?: JSONObject.NULL)
    put("digital_gain_db", digitalGainDb)
    put("noise_suppression_requested", noiseSuppressionRequested)
    put("noise_suppression_applied", noiseSuppressionApplied)
    put("noise_suppression_status", noiseSuppressionStatus)
    put("software_mute_enabled", softwareMuteEnabled)
    // Intervals are written in list order, each through SoftwareMuteInterval.toJson, and fromJson
    // rebuilds them by index in the same order.
    put("software_mute_intervals", JSONArray().also { array ->
        softwareMuteIntervals.forEach { array.put(it.toJson()) }
    })
    put("clip_guard_activation_count", clipGuardActivationCount)
    put("next_sequence", nextSequence)
    put("total_pcm_bytes", totalPcmBytes)
    put("left_level_percent", leftLevelPercent)
    put("right_level_percent", rightLevelPercent)
    put("original_audio_sha256", originalAudioSha256 ?: JSONObject.NULL)
    put("chunk_manifest_sha256", chunkManifestSha256 ?: JSONObject.NULL)
    put("handoff_package_path", handoffPackagePath ?: JSONObject.NULL)
    put("handoff_package_sha256", handoffPackageSha256 ?: JSONObject.NULL)
    put("handoff_package_byte_count", handoffPackageByteCount ?: JSONObject.NULL)
    put("handoff_queued_at_epoch_ms", handoffQueuedAtEpochMs ?: JSONObject.NULL)
    put("error_code", errorCode ?: JSONObject.NULL)
    put("user_message", userMessage ?: JSONObject.NULL)
}

/**
 * Keys read with getInt, getLong or getString are required, and a missing or mistyped one makes
 * the whole parse throw. Keys read with opt* or nullable* are optional and get the default shown
 * beside them.
 */
internal fun CaptureSnapshot.Companion.fromJson(json: JSONObject): CaptureSnapshot {
    return CaptureSnapshot(
        schemaVersion = json.getInt("schema_version"),
        version = json.getLong("version"),
        sessionId = json.getString("session_id"),
        meetingId = json.getString("meeting_id"),
        workspaceId = json.optString("workspace_id", "local-mobile"),
        phase = CapturePhase.valueOf(json.getString("phase").uppercase()),
        recoverableFrom = json.nullableString("recoverable_from")?.uppercase()?.let(CapturePhase::valueOf),
        createdAtEpochMs = json.getLong("created_at_epoch_ms"),
        startedAtEpochMs = json.nullableLong("started_at_epoch_ms"),
        activeStartedElapsedMs = json.nullableLong("active_started_elapsed_ms"),
        accumulatedDurationMs = json.getLong("accumulated_duration_ms"),
        heartbeatEpochMs = json.getLong("heartbeat_epoch_ms"),
        deviceId = json.nullableInt("device_id"),
        deviceFingerprint = json.nullableString("device_fingerprint"),
        deviceDisplayName = json.nullableString("device_display_name"),
        deviceTransport = json.nullableString("device_transport"),
        sampleRateHz = json.nullableInt("sample_rate_hz"),
        channelCount = json.nullableInt("channel_count"),
        requestedChannelCount = json.nullableInt("requested_channel_count"),
        requestedChannelMode = json.optString(
            "requested_channel_mode",
            when (val count = json.nullableInt("requested_channel_count")) {
                // The fallback for requested_channel_mode is derived from requested_channel_count.
                // No count gives "auto"; a count gives the lowercased name of
                // CaptureChannelMode.fromChannelCount(count), or "auto" when that returns null.
                // The fallback is computed even when the mode key is present.
                null -> "auto"
                else -> CaptureChannelMode.fromChannelCount(count)?.name
                    ?.lowercase() ?: "auto"
            }
        ),
        audioSource = json.nullableInt("audio_source"),
        digitalGainDb = json.optInt("digital_gain_db", 0),
        noiseSuppressionRequested = json.optBoolean("noise_suppression_requested", false),
        noiseSuppressionApplied = json.optBoolean("noise_suppression_applied", false),
        noiseSuppressionStatus = json.optString("noise_suppression_status", "off_by_user"),
        softwareMuteEnabled = json.optBoolean("software_mute_enabled", false),
        softwareMuteIntervals = json.optJSONArray("software_mute_intervals")?.let { array ->
            List(array.length()) { index -> SoftwareMuteInterval.fromJson(array.getJSONObject(index)) }
        }.orEmpty(),
        clipGuardActivationCount = json.optLong("clip_guard_activation_count", 0L),
        nextSequence = json.getLong("next_sequence"),
        totalPcmBytes = json.getLong("total_pcm_bytes"),
        leftLevelPercent = json.optInt("left_level_percent", 0),
        rightLevelPercent = json.optInt("right_level_percent", 0),
        originalAudioSha256 = json.nullableString("original_audio_sha256"),
        chunkManifestSha256 = json.nullableString("chunk_manifest_sha256"),
        handoffPackagePath = json.nullableString("handoff_package_path"),
        handoffPackageSha256 = json.nullableString("handoff_package_sha256"),
        handoffPackageByteCount = json.nullableLong("handoff_package_byte_count"),
        handoffQueuedAtEpochMs = json.nullableLong("handoff_queued_at_epoch_ms"),
        errorCode = json.nullableString("error_code"),
        userMessage = json.nullableString("user_message")
    )
}

/**
 * Returns null for a missing key or a JSON null; any other value goes through the strict getter,
 * which throws when it cannot be converted.
 */
private fun JSONObject.nullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else getString(name)

private fun JSONObject.nullableLong(name: String): Long? =
    if (!has(name) || isNull(name)) null else getLong(name)

private fun JSONObject.nullableInt(name: String): Int? =
    if (!has(name) || isNull(name)) null else getInt(name)

/**
 * A null end offset is written as JSON null, and fromJson reads it back as null through
 * nullableLong.
 */
private fun SoftwareMuteInterval.toJson(): JSONObject = JSONObject().apply {
    put("start_offset_us", startOffsetUs)
    put("end_offset_us", endOffsetUs ?: JSONObject.NULL)
}

/**
 * start_offset_us is required, and end_offset_us may be absent or null.
 */
private fun SoftwareMuteInterval.Companion.fromJson(json: JSONObject): SoftwareMuteInterval =
    SoftwareMuteInterval(
        startOffsetUs = json.getLong("start_offset_us"),
        endOffsetUs = json.nullableLong("end_offset_us")
    )
