package ai.ogin.voice.liveinsights

/**
 * Three singleton availability outcomes; sealing the interface lets when expressions over them be
 * exhaustive.
 */
sealed interface SystemTranslationAvailability {
    data object UNSUPPORTED : SystemTranslationAvailability

    data object MODEL_DOWNLOAD_REQUIRED : SystemTranslationAvailability

    data object READY : SystemTranslationAvailability
}
