/*
 * Maps Android device types to route kinds and picks the single output device that pairs with a
 * chosen input. Sinks of the input's type are narrowed by canonical address, or else by product
 * name, and the result is reported as Missing, Selected or Ambiguous.
 */
package ai.ogin.voice.capture

import android.media.AudioDeviceInfo
import java.text.Normalizer
import java.util.Locale

internal object AudioRouteSelectionPolicy {
    /**
     * sdkInt is not consulted, and only the SCO and BLE headset types map to a Bluetooth kind.
     */
    fun kindFor(deviceType: Int, sdkInt: Int): AudioRouteKind =
        when (deviceType) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioRouteKind.BLUETOOTH_SCO
            AudioDeviceInfo.TYPE_BLE_HEADSET -> AudioRouteKind.BLUETOOTH_LE
            else -> AudioRouteKind.NONE
        }

    fun selectExactCommunicationSink(
        selectedInput: AudioRouteEndpoint,
        candidates: List<AudioRouteEndpoint>,
    ): ExactAudioRouteSelection {
        if (!selectedInput.isSource) return ExactAudioRouteSelection.Missing
        val typed = candidates.filter { it.isSink && it.type == selectedInput.type }
        val selectedAddress = selectedInput.address.canonicalDevicePart()
        // Match by address first, then by product name, else all sinks of the same type.
        val exact =
            if (selectedAddress.isNotEmpty()) {
                // A non-empty input address decides alone, so if no sink has that address the
                // result is Missing even when product names match.
                typed.filter { it.address.canonicalDevicePart() == selectedAddress }
            } else if (selectedInput.productName.canonicalDevicePart().isNotEmpty()) {
                val selectedName = selectedInput.productName.canonicalDevicePart()
                typed.filter { it.productName.canonicalDevicePart() == selectedName }
            } else {
                typed
            }
        // For example, if the input has no address and no name, two same-type sinks both pass and
        // the result is Ambiguous.
        return when (exact.size) {
            0 -> ExactAudioRouteSelection.Missing
            1 -> ExactAudioRouteSelection.Selected(exact.single())
            else -> ExactAudioRouteSelection.Ambiguous
        }
    }

    /**
     * NFKC folds full-width forms, and trimming plus root-locale lowercasing then make " Buds "
     * equal "buds".
     */
    private fun String.canonicalDevicePart(): String =
        Normalizer.normalize(this, Normalizer.Form.NFKC).trim().lowercase(Locale.ROOT)
}
