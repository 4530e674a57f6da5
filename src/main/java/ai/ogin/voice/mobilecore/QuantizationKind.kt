/*
 * Tags which kind of quantization applies, with an experimental catch-all.
 */
package ai.ogin.voice.mobilecore

enum class QuantizationKind {
    INT8,
    INT4,
    OTHER_EXPERIMENTAL,
}
