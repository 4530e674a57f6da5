package ai.ogin.voice

/** The product sequence shown to the user. */
internal enum class MeetingUiStage { BEFORE, DURING, AFTER, RECOVERY }
