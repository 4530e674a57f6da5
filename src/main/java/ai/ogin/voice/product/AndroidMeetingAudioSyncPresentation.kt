/*
 * Immutable display state produced by AndroidMeetingAudioSyncPresenter for one meeting's audio
 * sync choice.
 */
package ai.ogin.voice.product

data class AndroidMeetingAudioSyncPresentation(
    val selected: AndroidMeetingAudioSyncChoice,
    val canSelectOnDemand: Boolean,
    val canEnqueue: Boolean,
    val actionLabel: String,
    val status: String,
)
