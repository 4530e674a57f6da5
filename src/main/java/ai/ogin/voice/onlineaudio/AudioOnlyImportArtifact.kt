/*
 * Metadata for an imported audio file, checked at construction so that no instance with invalid
 * fields can exist.
 */
package ai.ogin.voice.onlineaudio

import ai.ogin.voice.mobilecore.requireSha256

data class AudioOnlyImportArtifact(
    val fileName: String,
    val byteCount: Long,
    val sha256: String,
    val audioMimeType: String,
    val importedAtEpochMs: Long,
    val videoPersisted: Boolean = false,
) {
    init {
        requireSafeFileName(fileName)
        require(byteCount > 0L)
        requireSha256("imported audio sha256", sha256)
        requireAudioMimeType(audioMimeType)
        require(importedAtEpochMs > 0L)
        // The only accepted value of videoPersisted is its default false, so passing true always
        // throws.
        require(!videoPersisted) { "audio-only import cannot persist video" }
    }
}
