/*
 * Reasons a Failed outcome can carry, one per ingestion stage.
 */
package ai.ogin.voice.finalresults

enum class FinalResultIngestionFailure {
    SOURCE_NOT_READY,
    SOURCE_CHANGED,
    PROCESSOR_FAILED,
    RESULT_INVALID,
    LIVE_EVIDENCE_UNVERIFIED,
    PUBLISH_FAILED,
}
