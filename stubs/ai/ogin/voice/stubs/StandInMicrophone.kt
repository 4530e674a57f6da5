/*
 * Stand-in for a microphone device under Robolectric (not the app's code). The host has no audio
 * hardware: AudioManager lists no inputs, and an AudioRecord reports no routed device, so the
 * capture engine could never confirm its route. install() puts one input device in the audio
 * manager's input list, and ShadowRoutedAudioRecord, registered in a test's @Config in place of
 * Robolectric's ShadowAudioRecord, reports the device an AudioRecord was pinned to as its routed
 * device. PCM still comes from the source a test gives ShadowAudioRecord.setSourceProvider.
 */
package ai.ogin.voice.stubs

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object StandInMicrophone {
    /** Lists one mono built-in microphone with the given id, name and sample rates as the only input. */
    fun install(context: Context, id: Int = 41, name: String = "Stand-in microphone", sampleRates: IntArray = intArrayOf(16_000)): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        ReflectionHelpers.setField(port, "mRole", ROLE_SOURCE)
        ReflectionHelpers.setField(port, "mName", name)
        ReflectionHelpers.setField(port, "mSamplingRates", sampleRates)
        ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(AudioFormat.CHANNEL_IN_MONO))
        ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
        val audioManager = context.getSystemService(AudioManager::class.java)
        Shadow.extract<ShadowAudioManager>(audioManager).setInputDevices(listOf(device))
        return device
    }

    private const val ROLE_SOURCE = 1
}

@Implements(AudioRecord::class)
class ShadowRoutedAudioRecord {
    @RealObject
    private lateinit var realRecord: AudioRecord

    /** The stand-in routes a record to the device it was pinned to. */
    @Implementation
    fun getRoutedDevice(): AudioDeviceInfo? = realRecord.preferredDevice

    @Implementation
    fun native_setInputDevice(deviceId: Int): Boolean = true

    @Implementation
    fun native_start(syncEvent: Int, sessionId: Int): Int = 0

    @Implementation
    fun native_read_in_byte_array(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val provider = ReflectionHelpers.getStaticField<AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider>>(
            ShadowAudioRecord::class.java,
            "audioRecordSourceProvider",
        )
        return provider.get().get(realRecord).readInByteArray(audioData, offsetInBytes, sizeInBytes, isBlocking)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRateInHz: Int, channelCount: Int, audioFormat: Int): Int =
            ReflectionHelpers.callStaticMethod(
                ShadowAudioRecord::class.java,
                "native_get_min_buff_size",
                ClassParameter.from(Int::class.javaPrimitiveType, sampleRateInHz),
                ClassParameter.from(Int::class.javaPrimitiveType, channelCount),
                ClassParameter.from(Int::class.javaPrimitiveType, audioFormat),
            )
    }
}
