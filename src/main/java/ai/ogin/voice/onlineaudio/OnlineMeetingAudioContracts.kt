/*
 * Checks for the names and types that an audio-only import records; each throws
 * IllegalArgumentException on a mismatch, which the controller reports as UNSUPPORTED.
 */
package ai.ogin.voice.onlineaudio

private val audioMimeTypePattern = Regex("audio/[a-z0-9.+_-]+")
private val safeFileNamePattern = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,254}")

/** A lowercase audio type of at most 100 characters, such as audio/mp4. */
internal fun requireAudioMimeType(value: String): String = value.also {
    require(it.length <= SafAudioOnlyImporter.MAX_MIME_TYPE_CHARS && audioMimeTypePattern.matches(it)) {
        "audio MIME type is unsupported"
    }
}

/** A single path segment: no separator, no leading dot, so never "." or "..". */
internal fun requireSafeFileName(value: String): String = value.also {
    require(safeFileNamePattern.matches(it)) { "file name is unsafe" }
}
