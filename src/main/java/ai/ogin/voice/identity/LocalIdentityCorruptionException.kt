package ai.ogin.voice.identity

/**
 * Unrecoverable local identity state.
 */
class LocalIdentityCorruptionException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
