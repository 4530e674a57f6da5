/*
 * Thermal levels in declaration order: UNKNOWN first, then NOMINAL through EMERGENCY.
 */
package ai.ogin.voice.mobilecore

enum class ThermalLevel {
    UNKNOWN,
    NOMINAL,
    LIGHT,
    MODERATE,
    SEVERE,
    CRITICAL,
    EMERGENCY,
}
