/*
 * Classifies a route as none, Bluetooth SCO or Bluetooth LE.
 */
package ai.ogin.voice.capture

enum class AudioRouteKind { NONE, BLUETOOTH_SCO, BLUETOOTH_LE }
