/*
 * Uploads one chunk per call and leaves the transfer itself to each platform.
 */
package ai.ogin.voice.mobilecore

/** Platform implementation that uploads a single chunk. */
interface ChunkTransferBackend {
    fun upload(request: ChunkUploadRequest): ChunkUploadOutcome
}
