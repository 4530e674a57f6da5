/*
 * Carries the display text for one meeting UI stage; live caption defaults to empty and
 * unavailable, with a checking-status label.
 */
package ai.ogin.voice

data class MeetingUiPresentation(
    val stage: MeetingUiStage,
    val stageLabel: String,
    val title: String,
    val detail: String,
    val liveMessage: String,
    val liveStatusLabel: String = "端末内ライブ字幕を確認中",
    val liveCaption: String = "",
    val liveCaptionAvailable: Boolean = false,
)
