/*
 * Stability of a segment revision; its wire value is hashed into event fingerprints.
 */
package ai.ogin.voice.mobilecore

public enum class LiveSegmentStability {
    INTERIM,
    STABLE,
}
