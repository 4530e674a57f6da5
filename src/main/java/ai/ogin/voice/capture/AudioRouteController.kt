/*
 * Grants at most one capture route at a time and returns it as an AudioRouteLease whose close
 * undoes what the acquisition changed. acquireForInput claims a per-call owner token under
 * controllerLock and asks AudioRouteSelectionPolicy which route kind the input needs. It then
 * takes one of three paths: a no-op, the communication-device API on S and later, or legacy
 * Bluetooth SCO. Both Bluetooth paths register a callback, request the route, and block the caller
 * on a one-shot latch until AudioRouteLifecyclePolicy leaves WAITING or the timeout passes.
 * activeToken, activeLease and closed are shared under controllerLock, so close can tear down a
 * live lease and a stale lease cannot free a newer claim.
 */
package ai.ogin.voice.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds no audio state between acquisitions except the single active lease, so a caller must close
 * its lease, or the controller, before another acquireForInput can succeed.
 */
internal class AudioRouteController(context: Context) : AutoCloseable {
    private val applicationContext: Context = context.applicationContext ?: context
    private val audioManager: AudioManager =
        context.getSystemService(AudioManager::class.java)
            ?: throw AudioRouteException(AudioRouteFailure.AUDIO_SERVICE_UNAVAILABLE)
    private val controllerLock: Any = Any()
    /**
     * Identity of the acquisition that is in progress or holds a lease; while it is non-null,
     * every other acquireForInput fails until releaseToken clears it.
     */
    private var activeToken: Any? = null
    /**
     * Set only once a lease is fully built, so close sees null while an acquisition is still
     * waiting on its latch.
     */
    private var activeLease: AudioRouteLease? = null
    private var closed: Boolean = false

    fun acquireForInput(
        selectedInput: AudioDeviceInfo,
        timeoutMs: Long = DEFAULT_ROUTE_TIMEOUT_MS,
    ): AudioRouteLease {
        // The accepted range is 250 to 30 000 ms inclusive, so a timeout of 100 fails with
        // INVALID_TIMEOUT before any claim is made.
        require(timeoutMs in MIN_ROUTE_TIMEOUT_MS..MAX_ROUTE_TIMEOUT_MS) {
            throw AudioRouteException(AudioRouteFailure.INVALID_TIMEOUT)
        }
        // A fresh object per call, compared by identity, so releases from this call never clear a
        // later caller's claim.
        val ownerToken = Any()
        synchronized(controllerLock) {
            if (closed) throw AudioRouteException(AudioRouteFailure.CONTROLLER_CLOSED)
            if (activeToken != null) throw AudioRouteException(AudioRouteFailure.ROUTE_ALREADY_ACQUIRED)
            activeToken = ownerToken
        }

        return try {
            // The kind depends on both the device type and the running SDK; BLUETOOTH_LE has no
            // fallback before S, while SCO falls back to startBluetoothSco.
            val routeKind = AudioRouteSelectionPolicy.kindFor(selectedInput.type, Build.VERSION.SDK_INT)
            val lease = when (routeKind) {
                AudioRouteKind.NONE -> newNoOpLease(ownerToken)
                AudioRouteKind.BLUETOOTH_LE -> when {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ->
                        throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_UNSUPPORTED)
                    else -> acquireModern(selectedInput, timeoutMs, ownerToken)
                }
                AudioRouteKind.BLUETOOTH_SCO -> when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> acquireModern(selectedInput, timeoutMs, ownerToken)
                    else -> acquireLegacySco(timeoutMs, ownerToken)
                }
            }
            // close may have run while this thread waited on the route, and it found activeLease
            // null, so it could not close this lease; the recheck here catches that case.
            val controllerIsClosed = synchronized(controllerLock) {
                if (closed) {
                    true
                } else {
                    activeLease = lease
                    false
                }
            }
            if (controllerIsClosed) {
                // Closing undoes the route and frees the claim before the failure is reported.
                lease.close()
                throw AudioRouteException(AudioRouteFailure.CONTROLLER_CLOSED)
            }
            lease
        } catch (error: AudioRouteException) {
            releaseToken(ownerToken)
            throw error
        } catch (_: RuntimeException) {
            releaseToken(ownerToken)
            throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_REJECTED)
        }
    }

    override fun close() {
        // Marks the controller closed under the lock but closes the lease outside it, so platform
        // audio calls never run while controllerLock is held; a second call returns at once.
        val leaseToClose = synchronized(controllerLock) {
            if (closed) return
            closed = true
            activeLease
        }
        leaseToClose?.close()
    }

    /**
     * NONE needs no platform change: the lease starts ACTIVE, and closing it only frees the claim.
     */
    private fun newNoOpLease(ownerToken: Any): AudioRouteLease {
        val state = AtomicReference(RouteLifecycleState.ACTIVE)
        return AudioRouteLease(AudioRouteKind.NONE, state) {
            releaseToken(ownerToken)
        }
    }

    private fun acquireModern(
        selectedInput: AudioDeviceInfo,
        timeoutMs: Long,
        ownerToken: Any,
    ): AudioRouteLease {
        val selectedEndpoint = selectedInput.toRouteEndpoint()
        val availableDevices = try {
            audioManager.availableCommunicationDevices
        } catch (_: RuntimeException) {
            throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_REJECTED)
        }
        // The policy works on endpoint values; Missing and Ambiguous map to different failures, so
        // an absent device can be told apart from several matching candidates.
        val selection = AudioRouteSelectionPolicy.selectExactCommunicationSink(
            selectedInput = selectedEndpoint,
            candidates = availableDevices.map { it.toRouteEndpoint() },
        )
        val endpoint = when (selection) {
            is ExactAudioRouteSelection.Selected -> selection.endpoint
            ExactAudioRouteSelection.Missing ->
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_DEVICE_UNAVAILABLE)
            ExactAudioRouteSelection.Ambiguous ->
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_DEVICE_AMBIGUOUS)
        }
        // The chosen endpoint is mapped back to the platform AudioDeviceInfo by id and type,
        // because setCommunicationDevice takes the platform object.
        val selectedCommunicationDevice = availableDevices.firstOrNull {
            it.id == endpoint.id && it.type == endpoint.type
        } ?: throw AudioRouteException(AudioRouteFailure.BLUETOOTH_DEVICE_UNAVAILABLE)

        val state = AtomicReference(RouteLifecycleState.WAITING)
        val settled = CountDownLatch(1)
        // Runs on whatever thread the platform delivers on, through DIRECT_EXECUTOR. Any device
        // other than the requested one counts as LOST, and the latch opens once the state leaves
        // WAITING.
        val listener = AudioManager.OnCommunicationDeviceChangedListener { device ->
            val signal = if (device != null && device.matches(selectedCommunicationDevice)) {
                RouteLifecycleSignal.MATCHED
            } else {
                RouteLifecycleSignal.LOST
            }
            val updated = state.updateAndGet { current ->
                AudioRouteLifecyclePolicy.transition(current, signal)
            }
            if (updated != RouteLifecycleState.WAITING) settled.countDown()
        }

        // These flags record which steps took effect, so cleanup undoes only those; cleanup also
        // resets them, so a second call does nothing.
        var listenerRegistered = false
        var communicationDeviceSet = false
        fun cleanup() {
            if (listenerRegistered) {
                safely { audioManager.removeOnCommunicationDeviceChangedListener(listener) }
                listenerRegistered = false
            }
            if (communicationDeviceSet) {
                safely { audioManager.clearCommunicationDevice() }
                communicationDeviceSet = false
            }
        }

        return try {
            // The listener is added before the request so a change reported right after
            // setCommunicationDevice is not missed.
            audioManager.addOnCommunicationDeviceChangedListener(DIRECT_EXECUTOR, listener)
            listenerRegistered = true
            if (!audioManager.setCommunicationDevice(selectedCommunicationDevice)) {
                state.updateAndGet { AudioRouteLifecyclePolicy.transition(it, RouteLifecycleSignal.REJECTED) }
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_REJECTED)
            }
            communicationDeviceSet = true
            // The device may already be current, in which case no change callback is guaranteed;
            // feeding in the current device by hand lets the latch open at once.
            listener.onCommunicationDeviceChanged(audioManager.communicationDevice)
            val settledInTime = try {
                settled.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for the caller, since the latch wait cleared it.
                Thread.currentThread().interrupt()
                state.updateAndGet { AudioRouteLifecyclePolicy.transition(it, RouteLifecycleSignal.REJECTED) }
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_INTERRUPTED)
            }
            if (!settledInTime) {
                state.updateAndGet { AudioRouteLifecyclePolicy.transition(it, RouteLifecycleSignal.TIMEOUT) }
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_TIMEOUT)
            }
            // A settled latch can also mean LOST or REJECTED; only ACTIVE yields a lease.
            if (state.get() != RouteLifecycleState.ACTIVE) {
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_REJECTED)
            }
            // The lease shares this state reference, so listener callbacks keep updating it until
            // cleanup removes the listener.
            AudioRouteLease(
                kind = AudioRouteSelectionPolicy.kindFor(selectedInput.type, Build.VERSION.SDK_INT),
                lifecycleState = state,
                closeAction = {
                    cleanup()
                    releaseToken(ownerToken)
                },
            )
        } catch (error: AudioRouteException) {
            cleanup()
            throw error
        } catch (_: RuntimeException) {
            cleanup()
            throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_REJECTED)
        }
    }

    private fun acquireLegacySco(timeoutMs: Long, ownerToken: Any): AudioRouteLease {
        // Without off-call SCO support, the legacy path cannot open a capture route.
        @Suppress("DEPRECATION")
        if (!audioManager.isBluetoothScoAvailableOffCall) {
            throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_UNSUPPORTED)
        }

        val state = AtomicReference(RouteLifecycleState.WAITING)
        val settled = CountDownLatch(1)
        // Disconnect broadcasts count as rejection only while this is true; cleanup clears it
        // first, so the disconnect caused by stopBluetoothSco is ignored.
        val requestStarted = AtomicBoolean(false)
        var receiverRegistered = false
        var audioModeChanged = false
        var scoStartRequested = false
        // Read before any change so cleanup can put it back.
        val previousAudioMode = audioManager.mode
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                intent ?: return
                if (intent.action != AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) return
                @Suppress("DEPRECATION")
                when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
                    AudioManager.SCO_AUDIO_STATE_CONNECTED ->
                        signalLegacySco(state, settled, RouteLifecycleSignal.MATCHED)
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED, -1 ->
                        if (requestStarted.get() && !isInitialStickyBroadcast) {
                            signalLegacySco(state, settled, RouteLifecycleSignal.REJECTED)
                        }
                }
            }
        }

        fun cleanup() {
            requestStarted.set(false)
            if (scoStartRequested) {
                @Suppress("DEPRECATION")
                safely { audioManager.stopBluetoothSco() }
                scoStartRequested = false
            }
            if (receiverRegistered) {
                safely { applicationContext.unregisterReceiver(receiver) }
                receiverRegistered = false
            }
            if (audioModeChanged) {
                safely {
                    // The saved mode is restored only if the mode is still MODE_IN_COMMUNICATION,
                    // so a mode another component set in the meantime is left alone.
                    if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
                        audioManager.mode = previousAudioMode
                    }
                }
                audioModeChanged = false
            }
        }

        return try {
            // The return value is the last sticky SCO state broadcast, or null if there is none.
            val stickyIntent = applicationContext.registerReceiver(
                receiver,
                IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
            )
            receiverRegistered = true
            // The mode is changed, and later restored, only when it was not already
            // MODE_IN_COMMUNICATION.
            if (previousAudioMode != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioModeChanged = true
            }
            requestStarted.set(true)
            scoStartRequested = true
            @Suppress("DEPRECATION")
            audioManager.startBluetoothSco()
            // If SCO was already connected, the sticky state signals MATCHED at once instead of
            // waiting for a new broadcast.
            @Suppress("DEPRECATION")
            val stickyConnected = stickyIntent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ==
                AudioManager.SCO_AUDIO_STATE_CONNECTED
            if (stickyConnected) signalLegacySco(state, settled, RouteLifecycleSignal.MATCHED)

            val settledInTime = try {
                settled.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                signalLegacySco(state, settled, RouteLifecycleSignal.REJECTED)
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_INTERRUPTED)
            }
            if (!settledInTime) {
                signalLegacySco(state, settled, RouteLifecycleSignal.TIMEOUT)
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_TIMEOUT)
            }
            if (state.get() != RouteLifecycleState.ACTIVE) {
                throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_REJECTED)
            }
            AudioRouteLease(AudioRouteKind.BLUETOOTH_SCO, state) {
                cleanup()
                releaseToken(ownerToken)
            }
        } catch (error: AudioRouteException) {
            cleanup()
            throw error
        } catch (_: RuntimeException) {
            cleanup()
            throw AudioRouteException(AudioRouteFailure.BLUETOOTH_ROUTE_REJECTED)
        }
    }

    /**
     * Used by the receiver, the sticky check and the wait failures; counting down a latch that is
     * already at zero has no effect, so repeated signals are harmless.
     */
    private fun signalLegacySco(
        state: AtomicReference<RouteLifecycleState>,
        settled: CountDownLatch,
        signal: RouteLifecycleSignal,
    ) {
        val updated = state.updateAndGet { current ->
            AudioRouteLifecyclePolicy.transition(current, signal)
        }
        if (updated != RouteLifecycleState.WAITING) settled.countDown()
    }

    /**
     * Because the match is by identity, a lease closed twice, or after a newer claim, leaves the
     * current holder untouched.
     */
    private fun releaseToken(ownerToken: Any) {
        synchronized(controllerLock) {
            if (activeToken === ownerToken) {
                activeToken = null
                activeLease = null
            }
        }
    }

    /**
     * Swallows runtime errors so that one failing cleanup step does not stop the remaining ones.
     */
    private fun safely(action: () -> Unit) {
        try {
            action()
        } catch (_: RuntimeException) {
            // Cleanup is only best effort; failures are ignored.
        }
    }

    companion object {
        /**
         * The default equals the maximum, 30 000 ms.
         */
        const val DEFAULT_ROUTE_TIMEOUT_MS = 30_000L
        const val MIN_ROUTE_TIMEOUT_MS = 250L
        const val MAX_ROUTE_TIMEOUT_MS = 30_000L
        /**
         * Runs each callback directly on the thread that delivers it, with no hand-off.
         */
        private val DIRECT_EXECUTOR = Executor { command -> command.run() }
    }
}

/*
 * Copies an AudioDeviceInfo into an AudioRouteEndpoint, replacing a null address or name with an
 * empty string, and compares two devices by id and type only.
 */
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
