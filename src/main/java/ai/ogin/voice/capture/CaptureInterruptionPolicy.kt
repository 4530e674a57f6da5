/*
 * Decides which capture phases may be marked stale after an interruption: only preparing,
 * recording and finalizing.
 */
package ai.ogin.voice.capture

internal object CaptureInterruptionPolicy {
    /**
     * 中断時に stale 扱いになり得る phase かどうかを返す。
     */
    fun canBecomeStale(phase: CapturePhase): Boolean =
        phase in
            setOf(
                CapturePhase.PREPARING,
                CapturePhase.RECORDING,
                CapturePhase.FINALIZING,
            )
}
