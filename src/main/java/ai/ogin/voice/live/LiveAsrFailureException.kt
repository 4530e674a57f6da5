/*
 * Unchecked exception that carries a live failure code to callers.
 */
package ai.ogin.voice.live

import ai.ogin.voice.mobilecore.LiveFailureCode

class LiveAsrFailureException(
    val failureCode: LiveFailureCode,
) : RuntimeException()
