/*
 * Lays a DualJoystickView out at 800 × 400 px and calls onTouchEvent with synthetic events placed
 * relative to the pad centres. touch() takes offsets in pad radii with dy positive upward, since
 * screen y grows downward, and assertStick compares every axis of getStickInput within 1e-4.
 */
package com.lanreria.mabarfpv.ui

import android.content.Context
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import com.lanreria.mabarfpv.physics.StickInput
import com.lanreria.mabarfpv.physics.StickMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DualJoystickViewTest {

    private val view = DualJoystickView(RuntimeEnvironment.getApplication()).apply {
        layout(0, 0, 800, 400)
    }
    // At the default density the pads sit 92 px in from the bottom corners, radius 58 px.
    private val r = 58f
    /**
     * 308 is 400 − 92; the right pad's 708 is 800 − 92.
     */
    private val left = 92f to 308f
    private val right = 708f to 308f

    /**
     * For example the left pad with dx 1 and dy 1 touches at (150, 250).
     */
    private fun touch(action: Int, pad: Pair<Float, Float>, dx: Float, dy: Float) =
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, pad.first + dx * r, pad.second - dy * r, 0))

    private fun assertStick(expected: StickInput) {
        val s = view.getStickInput()
        assertEquals(expected.throttle01, s.throttle01, 1e-4f)
        assertEquals(expected.yaw, s.yaw, 1e-4f)
        assertEquals(expected.pitch, s.pitch, 1e-4f)
        assertEquals(expected.roll, s.roll, 1e-4f)
    }

    @Test
    fun mode2LeftIsThrottleYawRightIsPitchRollAndReleaseKeepsThrottle() {
        touch(MotionEvent.ACTION_DOWN, left, 1f, 1f)
        assertStick(StickInput(throttle01 = 1f, yaw = 1f))
        touch(MotionEvent.ACTION_UP, left, 1f, 1f)
        // Lifting recentres yaw while throttle keeps its last value.
        assertStick(StickInput(throttle01 = 1f))

        touch(MotionEvent.ACTION_DOWN, right, -1f, 1f)
        assertStick(StickInput(throttle01 = 1f, pitch = 1f, roll = -1f))
        touch(MotionEvent.ACTION_MOVE, right, 0.5f, 0f)
        // 0.5 through deadzone 0.05 and expo 0.2 gives about 0.4.
        assertStick(StickInput(throttle01 = 1f, roll = 0.4002f))
        touch(MotionEvent.ACTION_UP, right, 0.5f, 0f)
        assertStick(StickInput(throttle01 = 1f))
    }

    @Test
    fun mode1LeftIsPitchYawRightIsThrottleRoll() {
        view.stickMode = StickMode.MODE_1
        touch(MotionEvent.ACTION_DOWN, left, 0f, 1f)
        assertStick(StickInput(pitch = 1f))
        touch(MotionEvent.ACTION_UP, left, 0f, 1f)
        assertStick(StickInput())

        touch(MotionEvent.ACTION_DOWN, right, 1f, 0f)
        // Throttle reads 0.5 at the pad's centre height, against 1 at its top edge in the first
        // test.
        assertStick(StickInput(throttle01 = 0.5f, roll = 1f))
        touch(MotionEvent.ACTION_UP, right, 1f, 0f)
        assertStick(StickInput(throttle01 = 0.5f))
    }

    @Test
    fun cancelWithBothSticksHeldReleasesBothPads() {
        touch(MotionEvent.ACTION_DOWN, left, 0f, 1f)
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        // Both fingers sit one radius above their pad centres.
        val at = arrayOf(left, right).map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y - r } }
        fun both(action: Int) = view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        // Pointer index 1 goes down on the right pad while pointer 0 still holds the left one from
        // the earlier ACTION_DOWN.
        both(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT))
        assertStick(StickInput(throttle01 = 1f, pitch = 1f))
        both(MotionEvent.ACTION_CANCEL)
        // Cancel centres both sticks' other axes, but throttle keeps its last value.
        assertStick(StickInput(throttle01 = 1f))
        // A new finger on the right pad takes it again.
        touch(MotionEvent.ACTION_DOWN, right, 1f, 0f)
        assertStick(StickInput(throttle01 = 1f, roll = 1f))
    }

    @Test
    fun touchOutsideBothPadsIsRefused() {
        // Returning false to ACTION_DOWN means Android sends this view no later events of that
        // gesture.
        assertEquals(false, view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400f, 100f, 0)))
        assertStick(StickInput())
    }
}
