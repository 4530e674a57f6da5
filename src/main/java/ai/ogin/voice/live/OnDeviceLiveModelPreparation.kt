/*
 * Models the stages of preparing an on-device live model as a closed set of states, where only
 * Progress carries data.
 */
package ai.ogin.voice.live

internal sealed interface OnDeviceLiveModelPreparation {
    data object Idle : OnDeviceLiveModelPreparation
    data object Scheduled : OnDeviceLiveModelPreparation
    data object Starting : OnDeviceLiveModelPreparation
    data class Progress(val completedPercent: Int) : OnDeviceLiveModelPreparation {
        init {
            // Percent must lie between 0 and 100 inclusive.
            require(completedPercent in 0..100)
        }
    }
    data object SystemConfirmation : OnDeviceLiveModelPreparation
    data object Ready : OnDeviceLiveModelPreparation
    data object Failed : OnDeviceLiveModelPreparation
    data object Unavailable : OnDeviceLiveModelPreparation
}
