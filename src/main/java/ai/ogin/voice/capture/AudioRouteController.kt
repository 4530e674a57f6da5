/*
 * Copies an AudioDeviceInfo into an AudioRouteEndpoint, replacing a null address or name with an
 * empty string, and compares two devices by id and type only.
 */
package ai.ogin.voice.capture

import android.media.AudioDeviceInfo

internal fun AudioDeviceInfo.toRouteEndpoint(): AudioRouteEndpoint = AudioRouteEndpoint(
    id = id,
    type = type,
    address = address.orEmpty(),
    productName = productName?.toString().orEmpty(),
    isSource = isSource,
    isSink = isSink,
)

internal fun AudioDeviceInfo.matches(other: AudioDeviceInfo): Boolean =
    id == other.id && type == other.type
