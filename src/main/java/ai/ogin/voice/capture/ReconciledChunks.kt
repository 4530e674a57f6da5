/*
 * Groups reconciled chunk records with their byte total, duration, mute intervals and clip-guard
 * count.
 */
package ai.ogin.voice.capture

data class ReconciledChunks(
    val chunks: List<ChunkRecord>,
    val totalBytes: Long,
    val durationMs: Long,
    val softwareMuteIntervals: List<SoftwareMuteInterval>,
    val clipGuardActivationCount: Long,
) {
    /**
     * The sequence after the last chunk, so an empty list gives 1.
     */
    val nextSequence: Long = (chunks.lastOrNull()?.sequence ?: 0L) + 1L
}
