/*
 * Bundles the original file, its SHA-256 string, manifest digest and chunks.
 */
package ai.ogin.voice.capture

import java.io.File

data class FinalCaptureArtifacts(
    val originalFile: File,
    val originalSha256: String,
    val chunkManifestSha256: String,
    val chunks: List<ChunkRecord>,
)
