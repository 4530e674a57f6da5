/*
 * One ingestion ends either with the stored result or with a failure reason.
 */
package ai.ogin.voice.finalresults

sealed interface FinalResultIngestionOutcome {
    data class Saved(val result: MobileFinalResult) : FinalResultIngestionOutcome
    data class Failed(val reason: FinalResultIngestionFailure) : FinalResultIngestionOutcome
}
