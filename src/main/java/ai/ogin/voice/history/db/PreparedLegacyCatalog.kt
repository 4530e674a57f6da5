/*
 * Callers branch on Missing or Present instead of checking a nullable catalog.
 */
package ai.ogin.voice.history.db

/**
 * Prepared legacy catalog state; absence is an explicit case rather than null.
 */
sealed interface PreparedLegacyCatalog {
    data object Missing : PreparedLegacyCatalog

    data class Present(val decoded: LegacyMeetingCatalogBootstrap) : PreparedLegacyCatalog
}
