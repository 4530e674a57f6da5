/*
 * Describes one audio chunk of a handoff and refuses construction unless its path, size and hashes
 * meet the portable contract.
 */
package ai.ogin.voice.mobilecore

data class HandoffChunk(
    val sequence: Long,
    val relativePath: String,
    val byteCount: Long,
    val sha256: String,
    val metadataSha256: String,
) {
    init {
        require(sequence in 1..99_999_999) { "handoff sequence is outside the portable path contract" }
        // Sequence 42 must use the path audio/chunks/00000042.pcm; the eight-digit padding is why
        // sequence stops at 99,999,999.
        require(relativePath == "audio/chunks/${sequence.toString().padStart(8, '0')}.pcm") {
            "handoff path must be generated from the chunk sequence"
        }
        require(byteCount > 0) { "handoff chunk must not be empty" }
        requireSha256("handoff chunk hash", sha256)
        requireSha256("handoff chunk metadata hash", metadataSha256)
    }
}
