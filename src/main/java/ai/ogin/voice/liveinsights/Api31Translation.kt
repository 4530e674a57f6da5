/*
 * Wraps the Android 12 on-device translation API behind the app's own capability, translator and
 * outcome types. capabilities lists text-to-text language pairs with their state.
 * settingsActivityPendingIntent picks a screen where translation can be managed. createTranslator
 * builds a platform Translator for one language pair and hands it back, wrapped, through a
 * callback. The wrapped translate sends a single text value and reports one outcome for each
 * response the platform delivers, with NotFinal marking responses that are not the last. Whoever
 * receives the wrapper releases the platform translator through destroy.
 */
package ai.ogin.voice.liveinsights

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.icu.util.ULocale
import android.os.Build
import android.os.CancellationSignal
import android.view.translation.TranslationCapability
import android.view.translation.TranslationContext
import android.view.translation.TranslationManager
import android.view.translation.TranslationRequest
import android.view.translation.TranslationRequestValue
import android.view.translation.TranslationResponse
import android.view.translation.TranslationResponseValue
import android.view.translation.TranslationSpec
import android.view.translation.Translator

import androidx.annotation.RequiresApi

import java.util.concurrent.Executor

@RequiresApi(Build.VERSION_CODES.S)
internal object Api31Translation {
    /**
     * A missing TranslationManager gives an empty list rather than null, and any state other than
     * the three known ones maps to UNAVAILABLE.
     */
    fun capabilities(context: Context): List<SystemTranslationCapabilityDescriptor> =
        context.getSystemService(TranslationManager::class.java)
            ?.getOnDeviceTranslationCapabilities(
                TranslationSpec.DATA_FORMAT_TEXT,
                TranslationSpec.DATA_FORMAT_TEXT,
            )
            .orEmpty()
            .map { capability ->
                SystemTranslationCapabilityDescriptor(
                    sourceLanguageTag = capability.sourceSpec.locale.toLanguageTag(),
                    targetLanguageTag = capability.targetSpec.locale.toLanguageTag(),
                    state = when (capability.state) {
                        TranslationCapability.STATE_ON_DEVICE ->
                            SystemTranslationCapabilityState.ON_DEVICE
                        TranslationCapability.STATE_AVAILABLE_TO_DOWNLOAD ->
                            SystemTranslationCapabilityState.DOWNLOADABLE
                        TranslationCapability.STATE_DOWNLOADING ->
                            SystemTranslationCapabilityState.DOWNLOADING
                        else -> SystemTranslationCapabilityState.UNAVAILABLE
                    },
                )
            }

    /**
     * Uses the activity that resolves the live-translate action only when it is exported and
     * belongs to a system or updated system app. Otherwise it falls back to the platform's
     * on-device translation settings intent, which may be null.
     */
    fun settingsActivityPendingIntent(context: Context): PendingIntent? {
        val liveTranslateIntent = Intent(ACTION_LIVE_TRANSLATE)
        val resolved = context.packageManager.resolveActivity(liveTranslateIntent, 0)
        val flags = resolved?.activityInfo?.applicationInfo?.flags ?: 0
        val isSystemOwned = flags and
            (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        return if (resolved != null && resolved.activityInfo.exported && isSystemOwned) {
            // Pinning the intent to the checked component makes the PendingIntent open exactly
            // that activity and not another handler of the action.
            liveTranslateIntent.setClassName(
                resolved.activityInfo.packageName,
                resolved.activityInfo.name,
            )
            // FLAG_IMMUTABLE stops the receiver from altering the intent; FLAG_UPDATE_CURRENT
            // reuses and updates any PendingIntent already registered under this request code.
            PendingIntent.getActivity(
                context,
                LIVE_TRANSLATE_REQUEST_CODE,
                liveTranslateIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            context.getSystemService(TranslationManager::class.java)
                ?.onDeviceTranslationSettingsActivityIntent
        }
    }

    fun createTranslator(
        context: Context,
        sourceLanguageTag: String,
        targetLanguageTag: String,
        executor: Executor,
        callback: (PlatformTranslator?) -> Unit,
    ) {
        // The callback receives null when the service is missing or when the platform supplies no
        // translator.
        val manager = context.getSystemService(TranslationManager::class.java)
        if (manager == null) {
            callback(null)
            return
        }
        // Both specs use text format, matching the text-to-text pairs that capabilities reports.
        val context = TranslationContext.Builder(
            TranslationSpec(
                ULocale.forLanguageTag(sourceLanguageTag),
                TranslationSpec.DATA_FORMAT_TEXT,
            ),
            TranslationSpec(
                ULocale.forLanguageTag(targetLanguageTag),
                TranslationSpec.DATA_FORMAT_TEXT,
            ),
        ).build()
        // The platform runs this lambda on the given executor.
        manager.createOnDeviceTranslator(context, executor) { translator ->
            callback(translator?.let(::AndroidPlatformTranslator))
        }
    }

    private class AndroidPlatformTranslator(
        private val delegate: Translator,
    ) : PlatformTranslator {
        override fun translate(
            text: String,
            cancellationSignal: CancellationSignal,
            executor: Executor,
            callback: (PlatformTranslationOutcome) -> Unit,
        ) {
            // Exactly one text value is sent, so the answer is read from index 0 below.
            val request = TranslationRequest.Builder()
                .setFlags(TranslationRequest.FLAG_TRANSLATION_RESULT)
                .setTranslationRequestValues(
                    listOf(TranslationRequestValue.forText(text)),
                )
                .build()
            delegate.translate(request, cancellationSignal, executor) { response ->
                if (!response.isFinalResponse) {
                    // Intermediate responses report NotFinal and stop here; success or failure is
                    // decided only on the final response.
                    callback(PlatformTranslationOutcome.NotFinal)
                    return@translate
                }
                // A final response whose overall status is not success reports Failure.
                if (response.translationStatus != TranslationResponse.TRANSLATION_STATUS_SUCCESS) {
                    callback(PlatformTranslationOutcome.Failure)
                    return@translate
                }
                // getTranslationResponseValues returns a SparseArray, so [0] looks up key 0 and
                // gives null when it is absent. A null value, a non-success status or null text
                // all end as Failure.
                val value = response.getTranslationResponseValues()[0]
                val translatedText = if (value?.statusCode == TranslationResponseValue.STATUS_SUCCESS) {
                    value.text?.toString()
                } else {
                    null
                }
                callback(
                    translatedText?.let(PlatformTranslationOutcome::Success)
                        ?: PlatformTranslationOutcome.Failure,
                )
            }
        }

        override fun destroy() {
            // Checking isDestroyed first makes repeated destroy calls harmless.
            if (!delegate.isDestroyed) {
                delegate.destroy()
            }
        }
    }

    /**
     * Settings action used only to look for a system-owned live-translate screen.
     */
    private const val ACTION_LIVE_TRANSLATE =
        "com.android.settings.action.live_translate"
    /**
     * Request code under which the settings PendingIntent is registered.
     */
    private const val LIVE_TRANSLATE_REQUEST_CODE = 7309
}
