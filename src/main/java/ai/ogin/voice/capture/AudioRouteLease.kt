/*
 * Represents a held audio route that is released by closing it. The lifecycle state is an
 * AtomicReference shared with the code that created the lease, so isActive reflects signals
 * applied there. Closing forces that state to CLOSED before the release action runs.
 */
package ai.ogin.voice.capture

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * A route reservation. Closing it moves the shared lifecycle state to its
 * terminal state and then runs the release action once.
 */
class AudioRouteLease internal constructor(
    val kind: AudioRouteKind,
    private val lifecycleState: AtomicReference<RouteLifecycleState>,
    private val closeAction: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    val isActive: Boolean
        get() = !closed.get() && lifecycleState.get() == RouteLifecycleState.ACTIVE

    val isClosed: Boolean
        get() = closed.get()

    override fun close() {
        // Only the first close proceeds, and repeated or concurrent calls return at once, so the
        // release action runs at most once.
        if (!closed.compareAndSet(false, true)) return
        // Atomically fix the terminal state before running the release action.
        lifecycleState.updateAndGet { current ->
            AudioRouteLifecyclePolicy.transition(current, RouteLifecycleSignal.CLOSE)
        }
        try {
            closeAction()
        } catch (_: RuntimeException) {
            // Failures of the release action are ignored; close() does not throw.
        }
    }
}
