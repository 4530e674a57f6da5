package ai.ogin.voice

/** The product sequence shown to the user. */
enum class MeetingUiStage { BEFORE, DURING, AFTER, RECOVERY }
