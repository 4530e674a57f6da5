/*
 * Reads and writes size-limited JSON state files for voice interpretation. Reading accepts only
 * text identical to what JSONObject.toString produces, and writing stores exactly that form, so a
 * file this code wrote passes the read check. atomicWrite first checks that the directory is real
 * and that the destination sits directly inside it. It then writes and syncs a temporary file
 * there, verifies it, renames it over the destination and verifies the result.
 */
package ai.ogin.voice.interpretation

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

internal fun readCanonicalJson(file: File, maximumBytes: Long): JSONObject {
    // File.length counts bytes, not characters, and gives 0 for a missing file, so a missing file
    // fails the range check.
    val byteCount = file.length()
    require(byteCount in 1..maximumBytes) { "voice JSON is empty or oversized" }
    val encoded = file.readText(Charsets.UTF_8)
    val parsed = JSONObject(encoded)
    // Reject files whose text differs from what JSONObject would serialize.
    require(parsed.toString() == encoded) { "voice JSON is not canonical" }
    return parsed
}

internal fun atomicWrite(
    directory: File,
    destination: File,
    json: JSONObject,
    maximumBytes: Long
) {
    require(directory.isDirectory) { "voice state directory is missing" }
    // Canonical and absolute paths match only when no symbolic link or relative segment is
    // involved.
    require(directory.canonicalFile == directory.absoluteFile) {
        "voice state directory is indirect"
    }
    // Comparing absolute parents rejects nested paths. The canonical comparison below then catches
    // a destination reached through a link.
    require(destination.absoluteFile.parentFile == directory.absoluteFile) {
        "voice state path escaped"
    }
    require(destination.canonicalFile.parentFile == directory.canonicalFile) {
        "voice state path is indirect"
    }
    val bytes = json.toString().toByteArray(Charsets.UTF_8)
    require(bytes.size.toLong() in 1..maximumBytes) { "voice JSON is empty or oversized" }
    // Write and sync a temporary file in the same directory, then rename it over the destination.
    val temporary = File.createTempFile("voice-interpretation-", ".tmp", directory)
    try {
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.flush()
            output.fd.sync()
        }
        requirePrivateRegularFile(directory, temporary)
        // The rename replaces an existing destination in one step because the temporary file is in
        // the same directory.
        Os.rename(temporary.absolutePath, destination.absolutePath)
        requirePrivateRegularFile(directory, destination)
    } finally {
        // A successful rename leaves no temporary file, so this delete only runs after a failure.
        if (temporary.exists()) temporary.delete()
    }
}

internal fun requirePrivateRegularFile(directory: File, file: File) {
    require(file.absoluteFile.parentFile == directory.absoluteFile) {
        "voice file escaped its directory"
    }
    val canonical = file.canonicalFile
    require(canonical == file.absoluteFile) { "voice file path is indirect" }
    // lstat does not follow symbolic links, so a link is not reported as a regular file.
    val metadata = Os.lstat(file.absolutePath)
    require(OsConstants.S_ISREG(metadata.st_mode)) { "voice path is not a regular file" }
    // A link count above one means the same data is also reachable under another name.
    require(metadata.st_nlink == 1L) { "voice file has multiple hard links" }
}
