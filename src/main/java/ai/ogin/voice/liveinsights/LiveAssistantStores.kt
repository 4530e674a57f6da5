/*
 * Shared helpers for the assistant stores: a status mapping, JSON array iteration, and file I/O
 * that accepts only canonical JSON and writes through a temp file and a rename. Reads and writes
 * keep files directly inside one directory, reject indirect paths and extra hard links, and cap
 * payloads in bytes.
 */
package ai.ogin.voice.liveinsights

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

fun legacyInsightStatus(
    providerConfigured: Boolean,
    translationStatus: LiveTranslationStatus,
    hasInsights: Boolean,
): LiveInsightStatus = when {
    // The checks run in order, so a missing provider wins over a stopped translation. For example,
    // a configured provider with LIVE status and no insights gives WAITING_FOR_TRANSCRIPT.
    !providerConfigured -> LiveInsightStatus.NOT_CONFIGURED
    translationStatus == LiveTranslationStatus.STOPPED -> LiveInsightStatus.STOPPED
    !hasInsights -> LiveInsightStatus.WAITING_FOR_TRANSCRIPT
    translationStatus == LiveTranslationStatus.LIVE -> LiveInsightStatus.LIVE
    else -> LiveInsightStatus.DEGRADED
}

internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> {
    return (0 until length()).map { index -> transform(getJSONObject(index)) }
}

internal fun readCanonicalJson(file: File, maximumBytes: Long): JSONObject {
    require(file.length() in 1..maximumBytes) { "assistant JSON is empty or oversized" }
    val encoded = file.readText(Charsets.UTF_8)
    val json = JSONObject(encoded)
    // Serializing again must reproduce the file exactly, so formatting that differs from org.json
    // output is rejected. A missing file has length 0 and fails the size check.
    require(json.toString() == encoded) { "assistant JSON is not canonical" }
    return json
}

internal fun atomicWrite(
    directory: File,
    destination: File,
    json: JSONObject,
    maximumBytes: Long,
) {
    require(directory.isDirectory) { "assistant state directory is missing" }
    require(directory.canonicalFile == directory.absoluteFile) { "assistant state directory is indirect" }
    require(destination.absoluteFile.parentFile == directory.absoluteFile) {
        "assistant state path escaped its directory"
    }
    require(destination.canonicalFile.parentFile == directory.canonicalFile) {
        "assistant state path is indirect"
    }
    val payload = json.toString().toByteArray(Charsets.UTF_8)
    require(payload.size.toLong() in 1..maximumBytes) { "assistant JSON is empty or oversized" }
    // The temp file lives in the target directory, so the rename stays on one file system.
    val temporary = File.createTempFile("live-assistant-", ".tmp", directory)
    try {
        FileOutputStream(temporary).use { output ->
            output.write(payload)
            output.flush()
            // Syncing before the rename keeps a crash from leaving a renamed but incomplete file.
            output.fd.sync()
        }
        requirePrivateRegularFile(directory, temporary)
        Os.rename(temporary.absolutePath, destination.absolutePath)
        requirePrivateRegularFile(directory, destination)
    } finally {
        // After a successful rename the temp path no longer exists, so this removes only what a
        // failed write left behind.
        if (temporary.exists()) temporary.delete()
    }
}

internal fun requirePrivateRegularFile(directory: File, file: File) {
    require(file.absoluteFile.parentFile == directory.absoluteFile) {
        "assistant file escaped its directory"
    }
    require(file.canonicalFile == file.absoluteFile) {
        "assistant file path is indirect"
    }
    // lstat does not follow symlinks, so a link is seen as itself and fails the regular-file
    // check.
    val structure = Os.lstat(file.absolutePath)
    require(OsConstants.S_ISREG(structure.st_mode)) { "assistant path is not a regular file" }
    require(structure.st_nlink == 1L) { "assistant file has multiple hard links" }
}
