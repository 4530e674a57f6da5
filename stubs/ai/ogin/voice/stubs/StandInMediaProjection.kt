/*
 * Stand-in for the system's media projection under Robolectric (not the app's code). The host has
 * no projection service, so a granted consent could never yield a MediaProjection, and a playback
 * capture AudioRecord needs the system's audio policy. Here a consent result yields a projection
 * that may capture audio, keeps its callbacks and tells them when it stops, and a playback capture
 * record is a plain record of the requested format whose source is REMOTE_SUBMIX, so its PCM
 * comes, like the microphone's, from the source a test gives ShadowAudioRecord. Registered in
 * src/test/resources/robolectric.properties.
 */
package ai.ogin.voice.stubs

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@Implements(MediaProjectionManager::class)
class ShadowStandInMediaProjectionManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection =
        Shadow.newInstanceOf(MediaProjection::class.java)
}

@Implements(MediaProjection::class)
class ShadowStandInMediaProjection {
    private val callbacks = LinkedHashMap<MediaProjection.Callback, Handler?>()
    private var stopped = false

    /** The system's side of the projection: it may project audio, and every other call answers a default. */
    @Implementation
    fun getProjection(): IMediaProjection = Proxy.newProxyInstance(
        IMediaProjection::class.java.classLoader,
        arrayOf(IMediaProjection::class.java),
    ) { _, method, _ ->
        when {
            method.name == "canProjectAudio" -> true
            method.returnType == Boolean::class.javaPrimitiveType -> false
            method.returnType == Int::class.javaPrimitiveType -> 0
            else -> null
        }
    } as IMediaProjection

    @Implementation
    fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        synchronized(callbacks) { callbacks[callback] = handler }
    }

    @Implementation
    fun unregisterCallback(callback: MediaProjection.Callback) {
        synchronized(callbacks) { callbacks.remove(callback) }
    }

    @Implementation
    fun stop() {
        val told = synchronized(callbacks) {
            if (stopped) return
            stopped = true
            callbacks.toList()
        }
        told.forEach { (callback, handler) -> handler?.post { callback.onStop() } ?: callback.onStop() }
    }
}

@Implements(AudioRecord.Builder::class)
class ShadowStandInPlaybackCaptureBuilder {
    @RealObject
    private lateinit var builder: AudioRecord.Builder

    @Implementation
    fun buildAudioPlaybackCaptureRecord(): AudioRecord = AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
        .setAudioFormat(ReflectionHelpers.getField<AudioFormat>(builder, "mFormat"))
        .setBufferSizeInBytes(ReflectionHelpers.getField(builder, "mBufferSizeInBytes"))
        .build()
}
