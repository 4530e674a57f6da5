/*
 * Defines the route lifecycle as a pure state machine that maps a current state and a signal to
 * the next state without mutating anything. Callers apply it inside atomic updates, as
 * AudioRouteLease does on close.
 */
package ai.ogin.voice.capture

internal object AudioRouteLifecyclePolicy {
    fun transition(
        current: RouteLifecycleState,
        signal: RouteLifecycleSignal,
    ): RouteLifecycleState =
        when (signal) {
            // CLOSE wins from every state, including terminal ones, so the inner CLOSE branches
            // are never reached.
            RouteLifecycleSignal.CLOSE -> RouteLifecycleState.CLOSED
            else ->
                when (current) {
                    RouteLifecycleState.WAITING ->
                        when (signal) {
                            RouteLifecycleSignal.MATCHED -> RouteLifecycleState.ACTIVE
                            RouteLifecycleSignal.REJECTED -> RouteLifecycleState.REJECTED
                            RouteLifecycleSignal.TIMEOUT -> RouteLifecycleState.TIMED_OUT
                            // A loss while still waiting keeps waiting.
                            RouteLifecycleSignal.LOST -> current
                            RouteLifecycleSignal.CLOSE -> RouteLifecycleState.CLOSED
                        }
                    // Once active, a rejected, timed-out or lost signal all map to LOST, while a
                    // repeated MATCHED stays ACTIVE.
                    RouteLifecycleState.ACTIVE ->
                        when (signal) {
                            RouteLifecycleSignal.MATCHED -> RouteLifecycleState.ACTIVE
                            RouteLifecycleSignal.REJECTED,
                            RouteLifecycleSignal.TIMEOUT,
                            RouteLifecycleSignal.LOST,
                            -> RouteLifecycleState.LOST
                            RouteLifecycleSignal.CLOSE -> RouteLifecycleState.CLOSED
                        }
                    // Terminal states ignore every signal other than CLOSE; for example, TIMED_OUT
                    // followed by MATCHED stays TIMED_OUT.
                    RouteLifecycleState.LOST,
                    RouteLifecycleState.REJECTED,
                    RouteLifecycleState.TIMED_OUT,
                    RouteLifecycleState.CLOSED,
                    -> current
                }
        }
}
