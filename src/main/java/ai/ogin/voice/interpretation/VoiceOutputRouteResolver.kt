/*
 * Reduces output routing to one question: whether headphones are currently available.
 */
package ai.ogin.voice.interpretation

interface VoiceOutputRouteResolver {
    fun headphonesAvailable(): Boolean
}
