package ai.ogin.voice.liveinsights

import android.os.CancellationSignal
import java.util.concurrent.Executor

/**
 * Declares a translate call that takes a CancellationSignal and Executor and reports a
 * PlatformTranslationOutcome to a callback, plus destroy.
 */
internal interface PlatformTranslator {
    fun translate(
        text: String,
        cancellationSignal: CancellationSignal,
        executor: Executor,
        callback: (PlatformTranslationOutcome) -> Unit,
    )

    fun destroy()
}
