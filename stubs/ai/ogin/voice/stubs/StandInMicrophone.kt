/*
 * Stand-in for a microphone device under Robolectric (not the app's code). The host has no audio
 * hardware: AudioManager lists no inputs, and an AudioRecord reports no routed device, so the
 * capture engine could never confirm its route. install() puts one input device in the audio
 * manager's input list; ShadowRoutedAudioRecord (registered in robolectric.properties) reports the
 * device an AudioRecord was pinned to as its routed device, with PCM from ShadowAudioRecord's source.
 */
package ai.ogin.voice.stubs

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object StandInMicrophone {
    /** Lists one mono built-in microphone with the given id, name and sample rates as the only input. */
    fun install(context: Context, id: Int = 41, name: String = "Stand-in microphone", sampleRates: IntArray = intArrayOf(16_000)): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        // The builder maps the type as an output device; a microphone needs the input mapping.
        val inputType = ReflectionHelpers.callStaticMethod<Int>(
            AudioDeviceInfo::class.java,
            "convertDeviceTypeToInternalInputDevice",
            ClassParameter.from(Int::class.javaPrimitiveType, AudioDeviceInfo.TYPE_BUILTIN_MIC),
        )
        ReflectionHelpers.setField(port, "mType", inputType)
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
