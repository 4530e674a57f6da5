/*
 * Device stand-in (test source root, not app code): a Robolectric shadow of android.media.AudioRecord
 * in place of Robolectric's own, which never reports a routed device, so every capture open ended as
 * a route mismatch. Here the microphone routes where it is asked to: getRoutedDevice is the device
 * given to setPreferredDevice. Starting always succeeds, the minimum buffer is 20 ms of 16-bit PCM,
 * and reads come from the source set through Robolectric's ShadowAudioRecord.setSource (silence by
 * default), so PCM is fed as before. Registered in src/test/resources/robolectric.properties.
 */
package ai.ogin.voice.stubs

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAudioRecord

@Implements(AudioRecord::class)
class ShadowRoutedAudioRecord {
    @RealObject
    private lateinit var record: AudioRecord

    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int = AudioRecord.SUCCESS

    @Implementation
    protected fun native_setInputDevice(deviceId: Int): Boolean = true

    /** The platform stores the preferred device once native_setInputDevice accepts it. */
    @Implementation
    protected fun getRoutedDevice(): AudioDeviceInfo? = record.preferredDevice

    @Implementation
    protected fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        @Suppress("UNCHECKED_CAST")
        val provider = sourceProvider.get(null) as AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider>
        return provider.get().get(record).readInByteArray(data, offset, size, blocking)
    }

    companion object {
        private val sourceProvider = ShadowAudioRecord::class.java
            .getDeclaredField("audioRecordSourceProvider").apply { isAccessible = true }

        @JvmStatic
        @Implementation
        protected fun native_get_min_buff_size(sampleRateHz: Int, channelCount: Int, audioFormat: Int): Int =
            if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) AudioRecord.ERROR_BAD_VALUE
            else sampleRateHz / 50 * channelCount * 2

        @JvmStatic
        @Resetter
        fun reset() = ShadowAudioRecord.clearSource()
    }
}
