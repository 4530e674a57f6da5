/*
 * Enumerates two language states, UNKNOWN and DETECTED, with no other values.
 */
package ai.ogin.voice.mobilecore

enum class LiveLanguageStatus {
    UNKNOWN,
    DETECTED,
}
