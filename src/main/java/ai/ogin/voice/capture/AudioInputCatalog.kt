/*
 * Lists the device's current audio inputs from AudioManager, keeps only the types in
 * USER_CAPTURE_TYPES, and turns each into an AudioInputDescriptor with a label,
 * USB/external/Bluetooth flags, cleaned capability lists and a fingerprint. Both list and find go
 * through userCaptureDevices, so the same type filter applies to the picker list and to lookup by
 * id. Nothing is cached, so every call queries AudioManager again.
 */
package ai.ogin.voice.capture

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

class AudioInputCatalog(context: Context) {
    private val audioManager = context.getSystemService(AudioManager::class.java)

    /**
     * Sorts USB inputs first, then other external inputs, then the rest, each group by
     * case-insensitive name. For example, a USB mic comes before a wired headset, which comes
     * before the built-in mic.
     */
    fun list(): List<AudioInputDescriptor> = userCaptureDevices()
        .map { it.toDescriptor() }
        .sortedWith(
            compareByDescending<AudioInputDescriptor> { it.isUsb }
                .thenByDescending { it.isExternal }
                .thenBy { it.displayName.lowercase() },
        )

    /**
     * Returns null when no current input has this id, including an input whose type the capture
     * filter drops.
     */
    fun find(id: Int): Pair<AudioDeviceInfo, AudioInputDescriptor>? =
        userCaptureDevices().firstOrNull { it.id == id }?.let { it to it.toDescriptor() }

    private fun userCaptureDevices(): List<AudioDeviceInfo> = audioManager
        .getDevices(AudioManager.GET_DEVICES_INPUTS)
        .filter { isUserCaptureType(it.type) }

    private fun AudioDeviceInfo.toDescriptor(): AudioInputDescriptor {
        // A missing or blank product name falls back to a fixed placeholder, so rawName is never
        // empty.
        val rawName = productName?.toString()?.trim().orEmpty().ifBlank { "名前のない入力" }
        val label = transportLabel(type)
        val usb = type in USB_TYPES
        // Every USB input also counts as external.
        val external = usb || type in EXTERNAL_TYPES
        // Drops zero or negative rates and duplicates, then sorts highest first. For example,
        // [48000, 44100, 48000, 0] becomes [48000, 44100].
        val sampleRates = sampleRates.filter { it > 0 }.distinct().sortedDescending()
        // Keeps only mono and stereo counts, so the descriptor never lists more than two channels.
        val channels = channelCounts.filter { it in 1..2 }.distinct().sortedDescending()
        val addressKey = address.orEmpty()
        // The fingerprint leaves out the runtime id, and the fields are joined with a NUL
        // separator so neighbouring fields cannot run together. The same input therefore gets the
        // same fingerprint whenever these fields match.
        val fingerprintMaterial = listOf(
            "android_audio_input_v1",
            type.toString(),
            addressKey,
            rawName,
            sampleRates.joinToString(","),
            channels.joinToString(","),
        ).joinToString("\u0000")
        // DJI製品は先頭に "DJI " を付け、重複した接頭辞を一つにまとめる
        val cleanName = if (rawName.contains("DJI", ignoreCase = true)) {
            "DJI $rawName".replace(Regex("(?i)^DJI\\s+DJI\\s+"), "DJI ")
        } else rawName

        // displayName is the cleaned name followed by the transport label in full-width
        // parentheses.
        return AudioInputDescriptor(
            id = id,
            stableFingerprint = Sha256.text(fingerprintMaterial),
            displayName = "$cleanName（$label）",
            transportLabel = label,
            isExternal = external,
            isUsb = usb,
            channelCounts = channels,
            sampleRates = sampleRates,
            isBluetooth = type in BLUETOOTH_TYPES,
        )
    }

    companion object {
        private val USB_TYPES = setOf(
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY,
        )
        private val EXTERNAL_TYPES = USB_TYPES + setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
        )
        private val BLUETOOTH_TYPES = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
        )
        /**
         * The built-in mic is a capture type but not external. Telephony is neither.
         */
        private val USER_CAPTURE_TYPES = USB_TYPES + BLUETOOTH_TYPES + setOf(
            AudioDeviceInfo.TYPE_BUILTIN_MIC,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_LINE_ANALOG,
            AudioDeviceInfo.TYPE_LINE_DIGITAL,
        )

        internal fun isUserCaptureType(type: Int): Boolean = type in USER_CAPTURE_TYPES

        /**
         * Any type not listed here gets a generic label. TYPE_TELEPHONY has its own label even
         * though userCaptureDevices never passes it through.
         */
        fun transportLabel(type: Int): String = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "本体マイク"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USBオーディオ"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USBヘッドセット"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USBアクセサリ"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth通話入力"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE入力"
            AudioDeviceInfo.TYPE_TELEPHONY -> "通話入力"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有線ヘッドセット"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "アナログ入力"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "デジタル入力"
            else -> "外部/システム入力"
        }
    }
}
