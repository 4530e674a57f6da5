/*
 * Stand-in for the platform's on-device translator under Robolectric (not the app's code). It
 * translates nothing: it marks each text with the target language, "[en] 見積を送ります". The host
 * lists translation capabilities (Robolectric's ShadowTranslationManager, kept here as the parent)
 * but has no translation service, so createOnDeviceTranslator never answered. Here a spec pair that
 * the capabilities list gets a translator on the given executor, any other pair gets null, and the
 * translator answers each request at once, on the executor it is given, with one final response.
 * Registered in src/test/resources/robolectric.properties.
 */
package ai.ogin.voice.stubs

import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.view.translation.TranslationContext
import android.view.translation.TranslationManager
import android.view.translation.TranslationRequest
import android.view.translation.TranslationResponse
import android.view.translation.TranslationResponseValue
import android.view.translation.Translator
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTranslationManager

@Implements(TranslationManager::class)
class ShadowStandInTranslationManager : ShadowTranslationManager() {
    @RealObject
    private lateinit var manager: TranslationManager

    @Implementation
    protected fun createOnDeviceTranslator(context: TranslationContext, executor: Executor, callback: Consumer<Translator?>) {
        val listed = getOnDeviceTranslationCapabilities(context.sourceSpec.dataFormat, context.targetSpec.dataFormat).any {
            it.sourceSpec.locale == context.sourceSpec.locale && it.targetSpec.locale == context.targetSpec.locale
        }
        val translator = if (listed) {
            Translator(RuntimeEnvironment.getApplication(), context, 0, manager, Handler(Looper.getMainLooper()), null)
        } else {
            null
        }
        executor.execute { callback.accept(translator) }
    }
}

@Implements(Translator::class)
class ShadowStandInTranslator {
    @RealObject
    private lateinit var translator: Translator
    @Volatile private var destroyed = false

    @Implementation
    protected fun translate(
        request: TranslationRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: Consumer<TranslationResponse>,
    ) {
        check(!destroyed) { "translator destroyed" }
        val target = translator.translationContext.targetSpec.locale.toLanguageTag()
        val response = TranslationResponse.Builder(TranslationResponse.TRANSLATION_STATUS_SUCCESS).setFinalResponse(true)
        request.translationRequestValues.forEachIndexed { index, value ->
            response.setTranslationResponseValue(
                index,
                TranslationResponseValue.Builder(TranslationResponseValue.STATUS_SUCCESS).setText("[$target] ${value.text}").build(),
            )
        }
        executor.execute { callback.accept(response.build()) }
    }

    @Implementation
    protected fun destroy() {
        destroyed = true
    }

    @Implementation
    protected fun isDestroyed(): Boolean = destroyed
}
