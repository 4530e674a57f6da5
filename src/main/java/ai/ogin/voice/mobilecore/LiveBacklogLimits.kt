/*
 * Caps for an ASR backlog, validated once at construction so later code can rely on them.
 */
package ai.ogin.voice.mobilecore

data class LiveBacklogLimits(
    val maxItems: Int,
    val maxReferencedBytes: Long,
    val maxReferencedDurationUs: Long,
    val backloggedAtFraction: Double = 0.6,
    val maxRememberedKeys: Int = 4096,
) {
    init {
        require(maxItems in 1..4096) { "ASR backlog item limit must be within 1..4096" }
        require(maxReferencedBytes > 0) { "ASR backlog byte limit must be positive" }
        require(maxReferencedDurationUs > 0) { "ASR backlog duration limit must be positive" }
        require(backloggedAtFraction.isFinite() && backloggedAtFraction in 0.01..1.0) {
            "backlogged fraction must be finite and within 0.01..1.0"
        }
        // The remembered-key window must cover the whole backlog: maxItems 100 needs
        // maxRememberedKeys of 100..65536, and the default 4096 passes for any allowed maxItems.
        require(maxItems <= maxRememberedKeys && maxRememberedKeys <= 65_536) {
            "dedupe window must cover the backlog and remain bounded"
        }
    }
}
