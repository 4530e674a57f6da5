/*
 * Lists the processing states, each paired with a string form, but offers no lookup from that
 * string.
 */
package ai.ogin.voice.finalresults

enum class FinalProcessingState(val wireName: String) {
    UNAVAILABLE("unavailable"),
    PROCESSING("processing"),
    FAILED("failed"),
    REVIEW_REQUIRED("review_required"),
    READY("ready")
}
