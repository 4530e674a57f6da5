/*
 * Reads and writes size-bounded JSON records durably. readCanonicalJson accepts a file only if its
 * text, once parsed and serialized again, is exactly the same. atomicWrite serializes the JSON and
 * writes it to a temporary file in the target directory, then syncs it and checks it with
 * requirePrivateRegularFile. It then renames the file over the destination, checks it again and
 * syncs the directory so that the rename survives a crash.
 */
package ai.ogin.voice.onlineaudio

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

internal fun readCanonicalJson(
    file: File,
    maximumBytes: Long,
): JSONObject {
    // Empty or oversized files are rejected before anything is read.
    require(file.length() in 1..maximumBytes)
    val encoded = file.readText(Charsets.UTF_8)
    val parsed = JSONObject(encoded)
    // A round-trip match rejects any whitespace or escaping that JSONObject.toString would not
    // produce.
    require(parsed.toString() == encoded) { "online meeting audio JSON is not canonical" }
    return parsed
}

// Writes to a temporary file in the same directory, syncs it, then renames it over the destination.
internal fun atomicWrite(
    directory: File,
    destination: File,
    json: JSONObject,
    maximumBytes: Long,
) {
    require(directory.isDirectory)
    // The directory path must already be canonical, so the parent comparisons below match exactly.
    require(directory.canonicalFile == directory.absoluteFile)
    require(destination.absoluteFile.parentFile == directory.absoluteFile)
    require(destination.canonicalFile.parentFile == directory.canonicalFile)
    val bytes = json.toString().toByteArray(Charsets.UTF_8)
    require(bytes.size.toLong() in 1..maximumBytes)
    val temporary = File.createTempFile("online-meeting-audio-", ".part", directory)
    try {
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.flush()
            output.fd.sync()
        }
        requirePrivateRegularFile(directory, temporary)
        Os.rename(temporary.absolutePath, destination.absolutePath)
        requirePrivateRegularFile(directory, destination)
        fsyncDirectory(directory)
    } finally {
        // After a rename the temporary path is gone, so this only removes leftovers when an
        // earlier step threw.
        if (temporary.exists()) temporary.delete()
    }
}

// Rejects symlinks, non-regular files and files with additional hard links.
internal fun requirePrivateRegularFile(directory: File, file: File) {
    require(file.exists())
    require(file.absoluteFile.parentFile == directory.absoluteFile)
    require(file.canonicalFile == file.absoluteFile)
    val status = Os.lstat(file.absolutePath)
    require(OsConstants.S_ISREG(status.st_mode))
    require(status.st_nlink == 1L)
}

private fun fsyncDirectory(directory: File) {
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}
