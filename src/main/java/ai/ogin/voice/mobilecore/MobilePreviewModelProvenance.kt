/*
 * Identifies the on-device preview model and derives one sha256 fingerprint from its validated
 * fields.
 */
package ai.ogin.voice.mobilecore

data class MobilePreviewModelProvenance(
    val modelId: String,
    val modelVersion: String,
    val modelManifestSha256: String,
    val inferenceConfigSha256: String,
    val runtimeId: String,
    val quantization: QuantizationKind,
    val schemaVersion: Int = 1
) {
    val sha256: String

    init {
        requirePortableId("model id", modelId)
        require(modelVersion.isNotBlank() && modelVersion.length <= 128) { "model version is required" }
        requireSha256("model manifest hash", modelManifestSha256)
        requireSha256("inference config hash", inferenceConfigSha256)
        requirePortableId("runtime id", runtimeId)
        require(schemaVersion == 1) { "unsupported preview model schema" }
        // Validation runs first, so only accepted values are hashed; the fixed domain label,
        // schema version and every field go in a fixed order, with quantization as its wire value,
        // so changing any of them changes sha256.
        sha256 = CanonicalSha256.of(
            "ogin.mobile.preview_model.v1",
            schemaVersion,
            modelId,
            modelVersion,
            modelManifestSha256,
            inferenceConfigSha256,
            runtimeId,
            quantization.wireValue
        )
    }
}
