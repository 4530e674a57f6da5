/*
 * Unsupported audio-only import error; it extends IllegalArgumentException, so handlers for that
 * type also catch it.
 */
package ai.ogin.voice.onlineaudio

class AudioOnlyImportUnsupportedException(
    message: String,
) : IllegalArgumentException(message)
