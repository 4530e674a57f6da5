/*
 * Chooses which audio input to open from a list of descriptors, using only stable fingerprints and
 * the USB and external flags. The index-returning selector always picks something when the list is
 * non-empty. The descriptor-returning lookup succeeds only on a unique fingerprint match and
 * otherwise returns null.
 */
package ai.ogin.voice.capture

object InputSelectionPolicy {

    /**
     * Pure selection policy. It:
     *
     * 1. Works exclusively with stable fingerprints. A fingerprint only counts when it
     *    matches exactly one input; duplicate matches are ambiguous and fall through to
     *    the next step. Loose attributes (product, port/serial string, numeric IDs,
     *    address, channel count, type-name string) are never consulted.
     * 2. Applies a deterministic fallback order after the current fingerprint:
     *    (a) last successful, (b) last explicit user choice, (c) unique USB,
     *    (d) first built-in/attached, then first remaining. Returns the 0-based index of
     *    the selected entry, or `null` only when the list is empty.
     */
    fun selectIndex(
        inputs: List<AudioInputDescriptor>,
        currentFingerprint: String?,
        lastSuccessfulFingerprint: String?,
        lastUserChoiceFingerprint: String?,
    ): Int? {
        if (inputs.isEmpty()) return null

        fun uniqueByFingerprint(fingerprint: String?): Int? {
            // Collects every match instead of stopping at the first, so two inputs sharing a
            // fingerprint yield null and the loop moves on to the next fingerprint.
            val matches = inputs.indices.filter { inputs[it].stableFingerprint == fingerprint }
            return if (matches.size == 1) matches.single() else null
        }

        // Current, (a) and (b): restore only when unique. Duplicate matches fall through.
        for (fingerprint in listOf(currentFingerprint, lastSuccessfulFingerprint, lastUserChoiceFingerprint)) {
            val index = uniqueByFingerprint(fingerprint)
            if (index != null) return index
        }

        // (c) unique USB device.
        val usbIndexes = inputs.indices.filter { inputs[it].isUsb }
        // Example: with inputs [built-in mic, USB headset] and no fingerprint match, this returns
        // 1; with two USB devices, this step is skipped.
        if (usbIndexes.size == 1) return usbIndexes.single()

        // (d) first built-in/attached, then first remaining.
        val preferredIndex = inputs.indices.firstOrNull { !inputs[it].isExternal }
        // Falls back to 0 only when every input is external, for example two external USB devices.
        return preferredIndex ?: 0
    }

    /**
     * Restores even an external listed input by stable fingerprint and never through
     * an ordinal fallback. Duplicate matches are ambiguous and yield `null`.
     */
    fun uniqueByFingerprint(
        inputs: List<AudioInputDescriptor>,
        fingerprint: String?,
    ): AudioInputDescriptor? {
        // A null fingerprint returns null at once, without scanning the list.
        fingerprint ?: return null
        val matches = inputs.filter { it.stableFingerprint == fingerprint }
        return if (matches.size == 1) matches[0] else null
    }
}
