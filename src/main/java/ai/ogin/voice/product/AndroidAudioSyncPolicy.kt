/*
 * Sync modes; only the two audio modes can authorize an enqueue.
 */
package ai.ogin.voice.product

enum class AndroidAudioSyncPolicy {
    TEXT_HISTORY_ONLY,
    AUDIO_EXPLICIT_OPT_IN,
    AUDIO_LAZY_ON_DEMAND,
}
