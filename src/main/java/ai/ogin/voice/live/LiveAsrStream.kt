/*
 * Closeable stream that turns each provider request into a provider response.
 */
package ai.ogin.voice.live

import java.io.Closeable
import java.io.IOException

interface LiveAsrStream : Closeable {
    @Throws(IOException::class)
    fun transcribe(request: LiveProviderRequest): LiveProviderResponse
}
