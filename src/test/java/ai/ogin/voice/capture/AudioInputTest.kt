/*
 * Tests the audio input catalogue, selection policy, settings stores, route controller, capture
 * engine and channel check against three input devices registered through Robolectric's
 * AudioManager shadow. The @Before step registers a built-in mic, a telephony input and a USB
 * input and grants RECORD_AUDIO; tests that need PCM feed it through ShadowAudioRecord.setSource.
 * The channel check test lets the runner see time pass by advancing the shadow system clock inside
 * each read, while the test thread idles the main looper until the listener reports.
 */
package ai.ogin.voice.capture

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPort
import android.os.Looper
import android.util.SparseIntArray
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioInputTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric's builder gives the port an output type and no id, role, name or formats; they are set here. */
    private fun input(id: Int, type: Int, name: String): AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { device ->
            val port = ReflectionHelpers.getField<Any>(device, "mPort")
            // The public type is mapped to its internal input type through the class's own table,
            // so the port reads as that kind of input.
            val inputTypes = ReflectionHelpers.getStaticField<SparseIntArray>(AudioDeviceInfo::class.java, "EXT_TO_INT_INPUT_DEVICE_MAPPING")
            ReflectionHelpers.setField(port, "mType", inputTypes.get(type))
            // ROLE_SOURCE marks the port as an input rather than an output.
            ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
            ReflectionHelpers.setField(port, "mName", name)
            // The probe test expects 48_000 Hz and two channels, both of which this port offers.
            ReflectionHelpers.setField(port, "mSamplingRates", intArrayOf(48_000, 16_000))
            ReflectionHelpers.setField(port, "mChannelMasks", intArrayOf(AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO))
            ReflectionHelpers.setField(port, "mChannelIndexMasks", IntArray(0))
            // The device id lives on the port's handle; the tests look up ids 3, 5 and 7.
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        }

    @Before
    fun inputs() {
        shadowOf(context.getSystemService(AudioManager::class.java)).setInputDevices(listOf(
            input(3, AudioDeviceInfo.TYPE_BUILTIN_MIC, "Pixel"),
            input(5, AudioDeviceInfo.TYPE_TELEPHONY, "Modem"),
            input(7, AudioDeviceInfo.TYPE_USB_DEVICE, "DJI Mic 2"),
        ))
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @Test
    fun theUsbInputIsPickedRememberedAndProbedOnItsRoute() {
        val inputs = AudioInputCatalog(context).list()
        // The telephony input, id 5, is left out, and the USB input sorts ahead of the built-in
        // mic.
        assertEquals(listOf(7, 3), inputs.map { it.id })
        // The display name adds a transport label after the port name.
        assertEquals("DJI Mic 2（USBオーディオ）", inputs[0].displayName)
        // With no remembered fingerprints the selection falls back to the USB input at index 0.
        val picked = inputs[requireNotNull(InputSelectionPolicy.selectIndex(inputs, null, null, null))]
        val settings = CaptureSettingsStore(context)
        // Read back through a new store instance, so the fingerprint is persisted, not held in
        // memory.
        assertTrue(settings.saveSelectedInputFingerprint(picked.stableFingerprint))
        assertEquals(picked.stableFingerprint, CaptureSettingsStore(context).loadSelectedInputFingerprint())

        val device = requireNotNull(AudioInputCatalog(context).find(picked.id)).first
        // The route stays active while probing; use releases it and then closes the controller.
        val probe = AudioRouteController(context).use { controller ->
            controller.acquireForInput(device).use { route ->
                assertTrue(route.isActive)
                AudioCaptureEngine(context).probe(picked.id, settings.loadCapture(noiseSuppressionAvailable = false))
            }
        }
        assertEquals(48_000, probe.sampleRateHz)
        assertEquals(2, probe.channelCount)
        assertTrue(SuccessfulInputStore(context).save(picked.stableFingerprint))
        assertEquals(picked.stableFingerprint, SuccessfulInputStore(context).load())
    }

    @Test
    fun selectionFollowsRememberedFingerprintsBeforeTheUsbFallback() {
        val inputs = AudioInputCatalog(context).list()
        val builtIn = inputs[1].stableFingerprint
        // A remembered fingerprint in the second position chooses the built-in mic over the USB
        // fallback.
        assertEquals(1, InputSelectionPolicy.selectIndex(inputs, null, builtIn, null))
        // A fingerprint in the first position that matches no input is passed over, and the third
        // position's match wins.
        assertEquals(1, InputSelectionPolicy.selectIndex(inputs, "0".repeat(64), null, builtIn))
        // A fingerprint that appears twice is not unique, so nothing is returned.
        assertEquals(null, InputSelectionPolicy.uniqueByFingerprint(inputs + inputs[1], builtIn))
        val mono = CaptureSettingsStore(context).apply {
            // Noise suppression is requested but comes back off because it is unavailable; the -6
            // dB gain is kept.
            saveCapture(CapturePreferences(CaptureChannelMode.fromWire(1)!!, digitalGainDb = -6, noiseSuppressionRequested = true))
        }.loadCapture(noiseSuppressionAvailable = false)
        assertEquals(CapturePreferences(CaptureChannelMode.fromWire(1)!!, -6, false), mono)
        // The mono preference makes the probe report one channel even on the stereo-capable USB
        // input.
        assertEquals(1, AudioCaptureEngine(context).probe(7, mono).channelCount)
    }

    @Test
    fun anOpenedInputReadsTheMicrophonePcmAndFailsWithoutPermissionOrDevice() {
        // A non-repeating byte pattern, so a byte-exact compare shows the PCM arrived unchanged.
        val pcm = ByteArray(4_000) { (it * 7).toByte() }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Copies at most the requested size and reports that count; every read gets the
                // same bytes.
                pcm.copyInto(data, offset, 0, minOf(size, pcm.size))
                return minOf(size, pcm.size)
            }
        })
        val opened = AudioCaptureEngine(context).open(7, requestedChannelCount = 2)
        val buffer = ByteArray(opened.readBufferBytes)
        // Reading all 4_000 bytes at once requires readBufferBytes to be at least 4_000.
        assertEquals(4_000, opened.record.read(buffer, 0, buffer.size))
        assertArrayEquals(pcm, buffer.copyOf(4_000))
        opened.release()

        // Id 5 is the telephony input, which open refuses as an argument.
        assertThrows(IllegalArgumentException::class.java) { AudioCaptureEngine(context).open(5) }
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Without RECORD_AUDIO, open fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { AudioCaptureEngine(context).open(7) }
    }

    @Test
    fun theChannelCheckHearsEachTransmitterOnItsOwnSide() {
        var reads = 0
        // Each read returns 250 ms of 48 kHz stereo: TX1 speaks on the left for the first four seconds, TX2 on the right after.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                // 16 reads × 250 ms = 4 s; after that the loud side moves from the left channel
                // (even sample index, loud = 0) to the right (loud = 2).
                val loud = if (reads++ < 16) 0 else 2
                for (sample in 0 until size / 2) {
                    // The loud side is a ±12_000 square wave flipping every 20 frames, a 40-frame
                    // period or 1.2 kHz at 48 kHz; the other side stays at 300.
                    val value = if (sample % 2 * 2 == loud) 12_000 * (if (sample / 2 % 40 < 20) 1 else -1) else 300
                    // Each 16-bit sample is written little-endian, low byte first.
                    data[offset + sample * 2] = value.toByte()
                    data[offset + sample * 2 + 1] = (value shr 8).toByte()
                }
                // Moving the shadow clock on inside the read makes the runner see 250 ms per read
                // without waiting in real time.
                ShadowSystemClock.advanceBy(Duration.ofMillis(250))
                return size
            }
        })
        var result: Pair<ChannelCheckClassification, Int>? = null
        val runner = ChannelCheckRunner(context, object : ChannelCheckRunner.Listener {
            override fun onPrompt(message: String, leftLevel: Int, rightLevel: Int) = Unit
            override fun onComplete(classification: ChannelCheckClassification, channelCount: Int) {
                result = classification to channelCount
            }
            // Any failure fails the test with the failure's name.
            override fun onFailure(failure: ChannelCheckFailure) = error(failure.name)
        })
        runner.start(7)
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper so that listener callbacks posted there run; capped at 10 s of
        // real time.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        runner.close()
        // The two sides are heard separately, yet the result still asks for confirmation of which
        // transmitter is which, with two channels.
        assertEquals(ChannelCheckClassification.IDENTITY_CONFIRMATION_REQUIRED to 2, result)
    }

    @Test
    fun theAnalyzerSeparatesOnlyDistinctDominantSidesWithEnoughSignal() {
        // Each sample is a left and a right level.
        val left = List(4) { ChannelCheckSample(9_000, 500) }
        val right = List(4) { ChannelCheckSample(400, 8_000) }
        val both = List(4) { ChannelCheckSample(6_000, 5_000) }
        // Distinct dominant sides in this order, with the third argument true, are separated;
        // swapped and without it, confirmation is needed.
        assertEquals(ChannelCheckClassification.STEREO_SEPARATED, TwoTxChannelAnalyzer.classify(left, right, true))
        assertEquals(ChannelCheckClassification.IDENTITY_CONFIRMATION_REQUIRED, TwoTxChannelAnalyzer.classify(right, left))
        // The same dominant side in both phases, or a second phase loud on both sides, counts as
        // mono or mirrored.
        assertEquals(ChannelCheckClassification.MONO_OR_MIRRORED, TwoTxChannelAnalyzer.classify(left, left, true))
        assertEquals(ChannelCheckClassification.MONO_OR_MIRRORED, TwoTxChannelAnalyzer.classify(left, both, true))
        // A second phase peaking at 600 is too quiet even though one side dominates.
        assertEquals(ChannelCheckClassification.SIGNAL_TOO_LOW, TwoTxChannelAnalyzer.classify(left, List(4) { ChannelCheckSample(600, 20) }))
        // A phase with no samples counts as too low.
        assertEquals(ChannelCheckClassification.SIGNAL_TOO_LOW, TwoTxChannelAnalyzer.classify(emptyList(), right))
    }
}
