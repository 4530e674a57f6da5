/*
 * A final-processing engine: it reads the verified source audio of one ended capture through the
 * request and returns the draft that FinalResultIngestionController checks and publishes.
 */
package ai.ogin.voice.finalresults

interface FinalResultProcessor {
    fun process(request: FinalProcessingRequest): FinalResultDraft
}
