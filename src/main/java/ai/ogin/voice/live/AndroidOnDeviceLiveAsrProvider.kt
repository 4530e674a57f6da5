/*
 * Reports on-device speech recognition as usable only on API 33 and later, and only when the
 * platform says it is available, and opens streams that buffer PCM for an on-device recognizer.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.LiveFailureCode
import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer

class AndroidOnDeviceLiveAsrProvider(
    context: Context,
) : LiveAsrProvider {
    private val applicationContext = context.applicationContext

    /**
     * Evaluated on every read, so availability can change between calls; an exception from the
     * platform check counts as unavailable.
     */
    override val configured: Boolean
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            false
        } else {
            runCatching {
                SpeechRecognizer.isOnDeviceRecognitionAvailable(applicationContext)
            }.getOrDefault(false)
        }

    override fun open(
        sessionId: String,
        connectionAttemptId: String,
    ): LiveAsrStream {
        if (!configured) {
            throw LiveAsrFailureException(LiveFailureCode.PROVIDER_UNAVAILABLE)
        }
        val recognizer = AndroidOnDevicePcmRecognizer(applicationContext)
        return BufferedOnDeviceLiveAsrStream(
            sessionId = sessionId,
            connectionAttemptId = connectionAttemptId,
            recognizer = recognizer,
        )
    }
}
