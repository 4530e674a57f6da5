/*
 * Bundles a PCM observation and its file with session and connection-attempt ids.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.PcmObservation
import java.io.File

data class LiveProviderRequest(
    val sessionId: String,
    val connectionAttemptId: String,
    val observation: PcmObservation,
    val pcmFile: File,
)
