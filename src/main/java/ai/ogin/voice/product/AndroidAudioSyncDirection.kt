/*
 * Directions audio can move; each direction permits exactly one sync policy.
 */
package ai.ogin.voice.product

enum class AndroidAudioSyncDirection {
    UPLOAD,
    DOWNLOAD,
}
