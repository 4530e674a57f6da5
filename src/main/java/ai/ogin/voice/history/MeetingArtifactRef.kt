/*
 * Points to one stored meeting artifact file under a named root.
 */
package ai.ogin.voice.history

data class MeetingArtifactRef(
    val kind: MeetingArtifactKind,
    val root: MeetingArtifactRoot,
    val relativePath: String,
    val byteCount: Long,
    val sha256: String,
) {
    /**
     * Construction throws unless size is positive and the hash is 64 lowercase hex digits.
     */
    init {
        require(relativePath.isSafeRelativeArtifactPath())
        require(byteCount > 0)
        require(sha256.matches(Regex("[0-9a-f]{64}")))
    }
}
