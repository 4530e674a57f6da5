/*
 * Describes a legacy catalog source: whether it exists, its schema version and its SHA-256 digest.
 */
package ai.ogin.voice.history.db

data class LegacyCatalogSource(
  val present: Boolean,
  val schemaVersion: Int?,
  val sha256: String?,
) {
  init {
    // Runs for factory and direct construction alike, so no instance skips the check.
    requireValidSourceDescriptor(present, schemaVersion, sha256)
  }

  companion object {
    fun missing(): LegacyCatalogSource = LegacyCatalogSource(false, null, null)

    fun present(
      schemaVersion: Int,
      sha256: String,
    ): LegacyCatalogSource = LegacyCatalogSource(true, schemaVersion, sha256)
  }
}
