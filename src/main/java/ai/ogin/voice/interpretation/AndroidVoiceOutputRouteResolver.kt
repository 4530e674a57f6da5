/*
 * Decides whether speech would reach only a private listening device, by matching Android audio
 * device types against a fixed set of wired, Bluetooth, USB and hearing-aid output types.
 */
package ai.ogin.voice.interpretation

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

internal class AndroidVoiceOutputRouteResolver(
    context: Context,
) : VoiceOutputRouteResolver {
    private val audioManager = context.getSystemService(AudioManager::class.java)

    // On API 33+ every device routed for speech must be private; older versions only check that one is connected.
    override fun headphonesAvailable(): Boolean = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks which devices accessibility speech would be routed to; an empty result gives
            // false, and a speaker routed alongside a headset also gives false.
            audioManager.getAudioDevicesForAttributes(SPEECH_AUDIO_ATTRIBUTES)
                .let { devices -> devices.isNotEmpty() && devices.all { it.type in PRIVATE_OUTPUT_TYPES } }
        } else {
            @Suppress("DEPRECATION")
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            // Any connected private output is enough here, even when a built-in speaker is also
            // present; an exception in either branch becomes false through getOrDefault.
            devices.any { it.type in PRIVATE_OUTPUT_TYPES }
        }
    }.getOrDefault(false)

    private companion object {
        private val SPEECH_AUDIO_ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        private val PRIVATE_OUTPUT_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_HEARING_AID,
        )
    }
}
