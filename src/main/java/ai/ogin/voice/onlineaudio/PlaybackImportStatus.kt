/*
 * States of importing recorded playback audio.
 */
package ai.ogin.voice.onlineaudio

enum class PlaybackImportStatus { IDLE, IMPORTING, IMPORTED, UNSUPPORTED, FAILED }
