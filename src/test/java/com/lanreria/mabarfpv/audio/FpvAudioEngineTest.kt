/*
 * Collects every buffer FpvAudioEngine writes to its AudioTrack through Robolectric's shadow
 * listener, decoding each one as 16-bit samples in native byte order and appending it as one
 * chunk. Tests drive the engine only through updateTelemetry and judge the newest chunk: loudness
 * by RMS, pitch by counting sign changes.
 */
package com.lanreria.mabarfpv.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class FpvAudioEngineTest {

    private val chunks = mutableListOf<ShortArray>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ ->
        chunks += ShortArray(bytes.size / 2).also {
            ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().get(it)
        }
    }
    private val engine = FpvAudioEngine()

    init {
        // The listener is registered on the shadow class, not on this engine, so tearDown has to
        // remove it again.
        ShadowAudioTrack.addAudioDataListener(listener)
    }

    @After
    fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        engine.release()
    }

    /** Several frames at one state; the last chunk is the settled sound. */
    private fun settle(motor: Float, speedMs: Float, armed: Boolean): ShortArray {
        repeat(8) { engine.updateTelemetry(motor, speedMs, armed) }
        // last() throws on an empty list, so every state checked here, disarmed included, needs
        // the engine to write at least once.
        return chunks.last()
    }

    private fun rms(s: ShortArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size)
    /**
     * Zero counts as positive; for example 3, -2, -1, 4 gives two crossings.
     */
    private fun crossings(s: ShortArray) = s.toList().zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }

    @Test
    fun soundFollowsMotorSpeedAndArmState() {
        assertEquals(0.0, rms(settle(0f, 0f, armed = false)), 0.0)

        val idle = settle(0.1f, 0f, armed = true)
        val full = settle(1f, 0f, armed = true)
        assertTrue(rms(full) > 2 * rms(idle))
        assertTrue(crossings(full) > 3 * crossings(idle))

        val fast = settle(0.1f, 40f, armed = true)
        assertTrue(rms(fast) > 1.5 * rms(idle))

        assertTrue(rms(settle(1f, 40f, armed = false)) < 50.0)
    }

    @Test
    fun updatesAfterReleaseWriteNothing() {
        // tearDown releases once more, so a second release must not throw.
        engine.release()
        val before = chunks.size
        engine.updateTelemetry(1f, 10f, true)
        assertEquals(before, chunks.size)
    }
}
