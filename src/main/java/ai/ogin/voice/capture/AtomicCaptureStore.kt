/*
 * Persists one JSON state file per audio capture session under a no-backup captures directory, and
 * tracks the active session through a shared-preferences pointer. createNew makes the session
 * directory, writes its state and then records the pointer. loadCurrent and update follow that
 * pointer, and heartbeat and markInterruptedIfStale go through update, so every change passes its
 * identity and single-step version checks. Writes go through a temporary file, fsync, rename and a
 * directory fsync, and one instance lock serializes all state access, including the bounded
 * history scan.
 */
package ai.ogin.voice.capture

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import org.json.JSONArray
import org.json.JSONObject

class AtomicCaptureStore(
    private val context: Context,
) {
    /**
     * Reentrant monitor, so heartbeat and markInterruptedIfStale can call update, and update can
     * call loadCurrent, while holding it. It does not coordinate separate instances or processes.
     */
    private val lock = Any()
    /**
     * noBackupFilesDir is excluded from Android automatic backup.
     */
    private val root = File(context.noBackupFilesDir, "captures")
    /**
     * Holds only the current session id; session contents live under root.
     */
    private val preferences =
        context.getSharedPreferences("capture_pointer_v1", Context.MODE_PRIVATE)

    init {
        // Construction fails unless root exists afterwards, so later methods can assume it.
        check(root.exists() || root.mkdirs()) { "capture directory could not be created" }
    }

    fun createNew(
        nowEpochMs: Long = System.currentTimeMillis(),
        workspaceId: String = "local-mobile",
    ): CaptureSnapshot = synchronized(lock) {
        val snapshot = CaptureSnapshot.new(nowEpochMs, workspaceId)
        val directory = sessionDirectory(snapshot.sessionId)
        // mkdirs returns false for an existing directory, so a repeated session id throws instead
        // of overwriting another session.
        check(directory.mkdirs()) { "session directory could not be created" }
        // State is written before the pointer is committed, so the pointer never names a session
        // without a state file.
        writeSnapshot(snapshot)
        // commit writes synchronously and reports success; a false result throws although the
        // state file is already on disk.
        check(
            preferences.edit()
                .putString(CURRENT_SESSION_KEY, snapshot.sessionId)
                .commit(),
        ) { "current session pointer was not persisted" }
        snapshot
    }

    fun loadCurrent(): CaptureSnapshot? =
        synchronized(lock) {
            // An unset pointer gives null; a pointer whose state file is missing also gives null
            // through load.
            preferences.getString(CURRENT_SESSION_KEY, null)?.let(::load)
        }

    fun load(sessionId: String): CaptureSnapshot? = synchronized(lock) {
        val file = stateFile(sessionId)
        // A missing file means no session; every other inconsistency below throws.
        if (!file.isFile) return null
        // Accepts 1 to 1,048,576 bytes inclusive; an empty file or a 1,048,577-byte file fails.
        require(file.length() in 1..MAX_STATE_BYTES) { "capture state is empty or oversized" }
        val raw = file.readText(Charsets.UTF_8)
        val json = JSONObject(raw)
        // Re-serializing must reproduce the file exactly, so only text shaped like writeSnapshot
        // output passes; reformatted or hand-edited spacing is rejected.
        require(json.toString() == raw) { "capture state is not canonical JSON" }
        // The key set must equal one whole inventory, with no missing or extra keys, so states
        // written before the later field additions still load.
        require(json.keys().asSequence().toSet() in setOf(LEGACY_STATE_FIELDS, PRE_IDENTITY_STATE_FIELDS, STATE_FIELDS)) {
            "capture state field inventory is invalid"
        }
        CaptureSnapshot.fromJson(json)
    }

    fun update(
        expectedVersion: Long? = null,
        transform: (CaptureSnapshot) -> CaptureSnapshot,
    ): CaptureSnapshot = synchronized(lock) {
        // Throws rather than returning null when no session exists.
        val current = loadCurrent() ?: throw IllegalArgumentException("no current capture session")
        if (expectedVersion != null) {
            // Optimistic check: a caller passing the version it last read fails if another update
            // advanced it in between.
            check(current.version == expectedVersion) { "capture state changed concurrently" }
        }
        val next = transform(current)
        // From version 7 the transform must return 8 with the same session and workspace;
        // returning 7 or 9 throws before anything is written.
        require(next.sessionId == current.sessionId) { "session identity cannot change" }
        require(next.workspaceId == current.workspaceId) { "workspace identity cannot change" }
        require(next.version == current.version + 1) { "state version must advance once" }
        writeSnapshot(next)
        next
    }

    fun heartbeat(nowEpochMs: Long = System.currentTimeMillis()): CaptureSnapshot? =
        synchronized(lock) {
            // Null without a session; phases other than recording, paused and finalizing return
            // unchanged with no write.
            val current = loadCurrent() ?: return null
            if (
                current.phase !in
                setOf(CapturePhase.RECORDING, CapturePhase.PAUSED, CapturePhase.FINALIZING)
            ) {
                return@synchronized current
            }
            update(expectedVersion = current.version) { state ->
                state.withAdvancedVersion(nowEpochMs)
            }
        }

    fun markInterruptedIfStale(
        nowEpochMs: Long = System.currentTimeMillis(),
        staleAfterMs: Long = 10_000,
    ): CaptureSnapshot? = synchronized(lock) {
        val current = loadCurrent() ?: return null
        if (!CaptureInterruptionPolicy.canBecomeStale(current.phase)) {
            return@synchronized current
        }
        // Stale only when the gap strictly exceeds staleAfterMs: with a heartbeat at 1,000 and the
        // default 10,000, now 11,000 keeps the state and 11,001 marks it.
        if (nowEpochMs - current.heartbeatEpochMs <= staleAfterMs) {
            return@synchronized current
        }
        update(expectedVersion = current.version) { state ->
            // Recovery is only possible once the input format and device are known.
            if (state.sampleRateHz != null && state.channelCount != null && state.deviceFingerprint != null) {
                // Both branches close any open software mute interval, advance the version once,
                // clear the active start and zero both levels; a session interrupted while
                // preparing becomes recoverable from PAUSED.
                state.withClosedSoftwareMuteInterval().copy(
                    version = state.version + 1,
                    phase = CapturePhase.RECOVERY_NEEDED,
                    recoverableFrom = if (state.phase == CapturePhase.PREPARING) CapturePhase.PAUSED else state.phase,
                    activeStartedElapsedMs = null,
                    heartbeatEpochMs = nowEpochMs,
                    leftLevelPercent = 0,
                    rightLevelPercent = 0,
                    errorCode = "process_interrupted",
                    userMessage = "\u524d\u56de\u306e\u9332\u97f3\u304c\u9014\u4e2d\u3067\u7d42\u4e86\u3057\u307e\u3057\u305f\u3002\u4fdd\u5b58\u6e08\u307f\u30c7\u30fc\u30bf\u304b\u3089\u5fa9\u65e7\u3067\u304d\u307e\u3059\u3002",
                )
            } else {
                // Without known format and device, the session goes to ERROR with no recovery
                // phase and the input-open failure code and message.
                state.withClosedSoftwareMuteInterval().copy(
                    version = state.version + 1,
                    phase = CapturePhase.ERROR,
                    recoverableFrom = null,
                    activeStartedElapsedMs = null,
                    heartbeatEpochMs = nowEpochMs,
                    leftLevelPercent = 0,
                    rightLevelPercent = 0,
                    errorCode = CaptureFailureReason.INPUT_OPEN_FAILED.wireCode,
                    userMessage = CaptureFailureReason.INPUT_OPEN_FAILED.userMessage,
                )
            }
        }
    }

    fun sessionDirectory(sessionId: String): File {
        require(sessionId.matches(SESSION_ID_PATTERN))
        // canonicalFile resolves symbolic links, so the checks below see the real location.
        val candidate = File(root, sessionId).canonicalFile
        // An entry linking outside root fails here.
        require(candidate.parentFile == root.canonicalFile) { "session path escaped capture root" }
        // A link to another directory inside root keeps the parent but changes the name, and fails
        // here.
        require(candidate.name == sessionId) { "session path is indirect" }
        return candidate
    }

    fun chunksDirectory(sessionId: String): File =
        File(sessionDirectory(sessionId), "chunks").apply {
            if (!exists()) check(mkdirs()) { "chunk directory could not be created" }
        }

    fun originalFile(sessionId: String): File = File(sessionDirectory(sessionId), "original.wav")

    fun scanSnapshotsBounded(limit: Int = 500): CaptureHistoryScan {
        // Checked before taking the lock; values outside 1 to 500 throw.
        require(limit in 1..MAX_HISTORY_SESSIONS)
        return synchronized(lock) {
            val snapshots = ArrayList<CaptureSnapshot>()
            var inspected = 0
            var rejected = 0
            var truncated = false
            val rootPath = root.toPath()
            val rootAttributes = Files.readAttributes(
                rootPath,
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS,
            )
            // A root that is not a plain directory yields an empty scan with one rejection instead
            // of being followed.
            if (!rootAttributes.isDirectory || rootAttributes.isSymbolicLink) {
                return@synchronized CaptureHistoryScan(
                    snapshots = emptyList(),
                    skippedEntryCount = 1,
                    truncated = false,
                )
            }
            Files.newDirectoryStream(root.toPath()).use { sessions ->
                for (candidatePath in sessions) {
                    inspected += 1
                    // The 1,025th entry sets truncated and stops the walk, so at most 1,024
                    // entries are examined.
                    if (inspected > MAX_HISTORY_DIRECTORY_ENTRIES) {
                        truncated = true
                        break
                    }
                    // An entry whose attributes cannot be read gives null and is rejected below.
                    val attributes = runCatching {
                        Files.readAttributes(
                            candidatePath,
                            BasicFileAttributes::class.java,
                            LinkOption.NOFOLLOW_LINKS,
                        )
                    }.getOrNull()
                    val candidate = candidatePath.toFile()
                    // Counts only real directories, not links, with a valid session name, directly
                    // under root both as listed and after canonical resolution.
                    val identityIsDirect = attributes?.isDirectory == true &&
                        !attributes.isSymbolicLink &&
                        candidate.name.matches(SESSION_ID_PATTERN) &&
                        candidate.toPath().parent == rootPath &&
                        candidate.canonicalFile.parentFile == root.canonicalFile
                    if (!identityIsDirect) {
                        rejected += 1
                        continue
                    }
                    // Any load failure, or a state whose session id differs from its directory
                    // name, counts as a rejection instead of ending the scan.
                    val snapshot = runCatching { load(candidate.name) }
                        .getOrNull()
                        ?.takeIf { it.sessionId == candidate.name }
                    if (snapshot == null) {
                        rejected += 1
                    } else {
                        snapshots += snapshot
                    }
                }
            }
            // Sorting follows the full walk, so the newest by creation time are kept; 600 valid
            // snapshots with limit 500 keep 500 and report truncated.
            CaptureHistoryScan(
                snapshots = snapshots
                    .sortedByDescending { it.createdAtEpochMs }
                    .take(limit),
                skippedEntryCount = rejected,
                truncated = truncated || snapshots.size > limit,
            )
        }
    }

    private fun writeSnapshot(snapshot: CaptureSnapshot) {
        // Same serialization that load compares against for canonical JSON.
        val bytes = snapshot.toJson().toString().toByteArray(Charsets.UTF_8)
        atomicWrite(stateFile(snapshot.sessionId), bytes)
    }

    private fun stateFile(sessionId: String): File =
        File(sessionDirectory(sessionId), "session.json")

    private fun atomicWrite(target: File, bytes: ByteArray) {
        val parent = requireNotNull(target.parentFile)
        check(parent.exists() || parent.mkdirs())
        // The nanoTime suffix gives each write its own hidden temporary name in the target
        // directory, so the rename stays within one directory.
        val temporary = File(parent, ".${target.name}.${System.nanoTime()}.part")
        try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.flush()
                // Data reaches storage before the rename, so the new name never points at
                // unwritten bytes.
                output.fd.sync()
            }
            // rename replaces an existing target in one step, so readers see either the old state
            // or the new one.
            Os.rename(temporary.absolutePath, target.absolutePath)
            fsyncDirectory(parent)
        } finally {
            // After a successful rename the temporary name no longer exists; this only removes
            // leftovers when a step above throws.
            if (temporary.exists()) temporary.delete()
        }
    }

    /** POSIX rename durability: both source-entry removal and destination creation live in parent. */
    private fun fsyncDirectory(directory: File) {
        val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    private companion object {
        const val CURRENT_SESSION_KEY = "current_session_id"
        const val MAX_STATE_BYTES = 1_048_576L
        const val MAX_HISTORY_SESSIONS = 500
        const val MAX_HISTORY_DIRECTORY_ENTRIES = 1_024
        /**
         * Whole-string match: session- followed by exactly 32 lowercase hex digits.
         */
        val SESSION_ID_PATTERN = Regex(
            """session-[0-9a-f]{32}""",
        )
        val LEGACY_STATE_FIELDS = setOf(
            "schema_version",
            "version",
            "session_id",
            "meeting_id",
            "phase",
            "recoverable_from",
            "created_at_epoch_ms",
            "started_at_epoch_ms",
            "active_started_elapsed_ms",
            "accumulated_duration_ms",
            "heartbeat_epoch_ms",
            "device_id",
            "device_fingerprint",
            "device_display_name",
            "device_transport",
            "sample_rate_hz",
            "channel_count",
            "next_sequence",
            "total_pcm_bytes",
            "left_level_percent",
            "right_level_percent",
            "original_audio_sha256",
            "chunk_manifest_sha256",
            "handoff_package_path",
            "handoff_package_sha256",
            "handoff_package_byte_count",
            "handoff_queued_at_epoch_ms",
            "error_code",
            "user_message",
        )
        val PRE_IDENTITY_STATE_FIELDS =
            LEGACY_STATE_FIELDS + setOf(
                "requested_channel_count",
                "requested_channel_mode",
                "audio_source",
                "digital_gain_db",
                "noise_suppression_requested",
                "noise_suppression_applied",
                "noise_suppression_status",
                "software_mute_enabled",
                "software_mute_intervals",
                "clip_guard_activation_count",
            )
        /**
         * Current inventory: the previous set plus workspace_id.
         */
        val STATE_FIELDS = PRE_IDENTITY_STATE_FIELDS + "workspace_id"
    }
}

/*
 * Converts a CaptureSnapshot and its SoftwareMuteInterval list to and from org.json objects with
 * snake_case keys. toJson writes every field and puts JSONObject.NULL for absent optional values,
 * so every key is present in the output. fromJson reads core fields strictly, so a missing one
 * throws JSONException, while newer or optional fields fall back to defaults when absent. The
 * nullable* helpers treat a missing key and an explicit JSON null the same, which keeps both kinds
 * of document readable.
 */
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
