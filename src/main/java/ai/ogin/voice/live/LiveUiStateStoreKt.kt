/*
 * Converts a snapshot to and from its JSON form, with every field under a fixed snake_case key
 * plus schema_version 1.
 */
@file:JvmName("LiveUiStateStoreKt")

package ai.ogin.voice.live

import org.json.JSONObject
import java.util.Locale

internal fun LiveUiSnapshot.toJson(): JSONObject =
    JSONObject().apply {
        put("schema_version", 1)
        put("session_id", sessionId)
        put("version", version)
        // Status is stored lowercased and uppercased again on read, so CONNECTING round-trips
        // through connecting.
        put("status", status.name.lowercase(Locale.ROOT))
        put("caption", caption)
        put("language_tag", languageTag ?: JSONObject.NULL)
        put("queued_items", queuedItems)
        put("stable_through_us", stableThroughUs)
    }

internal fun LiveUiSnapshot.Companion.fromJson(json: JSONObject): LiveUiSnapshot {
    // The keys must equal LiveUiStateStore.FIELDS exactly, so a missing or extra key fails; the
    // constructor then rechecks every value.
    require(json.keys().asSequence().toSet() == LiveUiStateStore.FIELDS)
    require(json.getInt("schema_version") == 1)
    return LiveUiSnapshot(
        sessionId = json.getString("session_id"),
        version = json.getLong("version"),
        status = LiveUiStatus.valueOf(json.getString("status").uppercase(Locale.ROOT)),
        caption = json.getString("caption"),
        languageTag = if (json.isNull("language_tag")) null else json.getString("language_tag"),
        queuedItems = json.getInt("queued_items"),
        stableThroughUs = json.getLong("stable_through_us")
    )
}
