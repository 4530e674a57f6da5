/*
 * Maps a prepared legacy catalog to its source descriptor: missing when absent, otherwise the
 * decoded schema version and SHA-256.
 */
package ai.ogin.voice.history.db

internal fun PreparedLegacyCatalog.descriptor(): LegacyCatalogSource = when (this) {
    PreparedLegacyCatalog.Missing -> LegacyCatalogSource.missing()
    is PreparedLegacyCatalog.Present ->
        LegacyCatalogSource.present(
            decoded.sourceSchemaVersion,
            decoded.sourceSha256,
        )
}
