/*
 * Carries the display text for one meeting UI stage; live caption defaults to empty and
 * unavailable, with a checking-status label.
 */
package ai.ogin.voice

data class MeetingUiPresentation(
    val stage: MeetingUiStage,
    val stepTitle: String,
    val primaryMessage: String,
    val nextAction: String,
    val liveCaptionNotice: String,
    val liveStatusLabel: String = "端末内ライブ字幕を確認中",
    val liveCaption: String = "",
    val showLiveCaption: Boolean = false,
)
