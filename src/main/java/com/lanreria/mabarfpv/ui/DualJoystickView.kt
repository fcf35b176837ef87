/*
 * Draws two virtual stick pads in the bottom corners and turns touches on them into pitch, roll,
 * yaw and throttle values. Each pad owns at most one pointer id: it claims one on a down near its
 * center, follows it through moves and frees it on up or cancel. updateLeft and updateRight turn
 * the touch offset into -1..1 deflections and store them in the axis fields according to
 * stickMode, and onDraw reads the same fields to place the nubs. getStickInput applies the
 * deadzone and expo curve only when read, so the stored values stay raw.
 */
package com.lanreria.mabarfpv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.lanreria.mabarfpv.physics.StickInput
import com.lanreria.mabarfpv.physics.StickMode
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sign

/**
 * Virtual dual-stick overlay (Mode 2: bottom-left = yaw/throttle, bottom-right = roll/pitch).
 * Supports Mode 1 and Mode 2 remapping, deadzone, expo, and multi-touch.
 */
class DualJoystickView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Raw stick deflections (-1..1, up = +1); throttle is stored as 0..1. */
    private var pitch = 0f
    private var roll = 0f
    private var throttle01 = 0f
    private var yaw = 0f

    /**
     * A mode change only redraws. Stored axis values and owned pointers keep their old assignment
     * until the next move overwrites them.
     */
    var stickMode: StickMode = StickMode.MODE_2
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Raw magnitudes at or below this read as 0. applyCurve divides by 1 - deadzone, so this must
     * stay below 1.
     */
    var deadzone: Float = 0.05f
    /**
     * Blends a linear and a cubic response: 0 gives a linear response and 1 a pure cubic one.
     */
    var expo: Float = 0.2f

    /**
     * INVALID_POINTER_ID marks a pad that no finger holds.
     */
    private var leftPointerId = MotionEvent.INVALID_POINTER_ID
    private var rightPointerId = MotionEvent.INVALID_POINTER_ID

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = density * v

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x33_0B1E26
        style = Paint.Style.FILL
    }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x88_38F2D6.toInt()
        strokeWidth = dp(2f)
        style = Paint.Style.STROKE
    }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x44_FFFFFF
        strokeWidth = dp(1f)
        style = Paint.Style.STROKE
    }
    private val nubPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xCC_38F2D6.toInt()
        style = Paint.Style.FILL
    }
    private val nubCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF07171D.toInt()
        style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xAA_9AB8B3.toInt()
        textSize = dp(9f)
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }

    /** Current stick vector with expo and deadzone applied. */
    fun getStickInput(): StickInput {
        // Throttle skips the curve because it is stored as 0..1 and has no center to dead-zone
        // around.
        return StickInput(throttle01, applyCurve(yaw), applyCurve(pitch), applyCurve(roll))
    }

    /**
     * All four axes are cleared; a still-held pointer sets them again on its next move.
     */
    fun resetSticks() {
        throttle01 = 0f
        yaw = 0f
        roll = 0f
        pitch = 0f
        invalidate()
    }

    /**
     * Example with deadzone 0.05, expo 0.2 and raw -0.525: a = 0.525, norm = 0.475 / 0.95 = 0.5,
     * curved = 0.8 * 0.5 + 0.2 * 0.125 = 0.425, result -0.425. Full deflection still maps to 1,
     * since (1 - expo) + expo = 1.
     */
    internal fun applyCurve(raw: Float): Float {
        val a = abs(raw)
        if (a <= deadzone) return 0f
        val norm = ((a - deadzone) / (1f - deadzone)).coerceIn(0f, 1f)
        val curved = (1f - expo) * norm + expo * norm * norm * norm
        return sign(raw) * curved
    }

    /**
     * Centers sit 92 dp in from the side and bottom edges, so they follow the view size;
     * onTouchEvent recomputes them for each event.
     */
    private fun leftCenter(): Pair<Float, Float> {
        return dp(92f) to (height - dp(92f))
    }

    private fun rightCenter(): Pair<Float, Float> {
        return (width - dp(92f)) to (height - dp(92f))
    }

    private fun stickRadius() = dp(58f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skips drawing until layout has given the view a size.
        if (width <= 0 || height <= 0) return
        val br = stickRadius()

        val (lcx, lcy) = leftCenter()
        val (rcx, rcy) = rightCenter()

        if (stickMode == StickMode.MODE_2) {
            // Throttle 0..1 becomes a -1..1 display value, negated because screen y grows
            // downward. For example, throttle 0 gives ny = 1, which puts the nub at the bottom of
            // the pad.
            drawPad(canvas, lcx, lcy, br, yaw, -(throttle01 * 2f - 1f), "MODE 2: THR / YAW")
            drawPad(canvas, rcx, rcy, br, roll, -pitch, "MODE 2: ROLL / PITCH")
        } else {
            drawPad(canvas, lcx, lcy, br, yaw, -pitch, "MODE 1: PIT / YAW")
            drawPad(canvas, rcx, rcy, br, roll, -(throttle01 * 2f - 1f), "MODE 1: ROLL / THR")
        }
    }

    private fun drawPad(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        nx: Float, // -1..1 display deflection
        ny: Float,
        label: String,
    ) {
        // base
        canvas.drawCircle(cx, cy, r, basePaint)
        canvas.drawCircle(cx, cy, r, ringPaint)
        // crosshair
        canvas.drawLine(cx - r * 0.8f, cy, cx + r * 0.8f, cy, crossPaint)
        canvas.drawLine(cx, cy - r * 0.8f, cx, cy + 0.8f * r, crossPaint)
        // nub
        val nx2 = nx * r * 0.82f + cx
        val ny2 = ny * r * 0.82f + cy
        canvas.drawCircle(nx2, ny2, dp(20f), nubPaint)
        canvas.drawCircle(nx2, ny2, dp(8f), nubCorePaint)
        // label
        canvas.drawText(label, cx, cy + r + dp(15f), labelPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        val idx = event.actionIndex
        val br = stickRadius()
        val (lcx, lcy) = leftCenter()
        val (rcx, rcy) = rightCenter()

        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val pid = event.getPointerId(idx)
                val x = event.getX(idx)
                val y = event.getY(idx)
                // A touch counts within 1.45 radii of a pad center, about 84 dp. The left pad is
                // checked first, so it wins where the zones overlap. Returning false on
                // ACTION_DOWN means the view gets no more events from that gesture.
                if (hypot((x - lcx).toDouble(), (y - lcy).toDouble()).toFloat() <= br * 1.45f && leftPointerId == MotionEvent.INVALID_POINTER_ID) {
                    leftPointerId = pid
                    updateLeft(x, y, lcx, lcy, br)
                    return true
                }
                if (hypot((x - rcx).toDouble(), (y - rcy).toDouble()).toFloat() <= 1.45f * br && rightPointerId == MotionEvent.INVALID_POINTER_ID) {
                    rightPointerId = pid
                    updateRight(x, y, rcx, rcy, br)
                    return true
                }
                return false
            }
            // One MOVE event carries every pointer, so each owned pointer updates its own pad and
            // other pointers are ignored.
            MotionEvent.ACTION_MOVE -> {
                var handled = false
                for (i in 0 until event.pointerCount) {
                    val pid = event.getPointerId(i)
                    if (pid == leftPointerId) {
                        updateLeft(event.getX(i), event.getY(i), lcx, lcy, br); handled = true
                    } else if (pid == rightPointerId) {
                        updateRight(event.getX(i), event.getY(i), rcx, rcy, br); handled = true
                    }
                }
                return handled
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                val pid = event.getPointerId(idx)
                // On release the stick recenters except for the throttle axis, which keeps its
                // last value. A cancel ends the whole gesture, so it releases both pads.
                val cancel = action == MotionEvent.ACTION_CANCEL
                // ACTION_UP and POINTER_UP release only the pad that owns the lifted pointer. A
                // cancel skips the early return and falls through to release the right pad too.
                if (pid == leftPointerId || cancel) {
                    leftPointerId = MotionEvent.INVALID_POINTER_ID
                    yaw = 0f
                    // throttle stays at current position; in mode 1 the left y (pitch) recenters
                    if (stickMode == StickMode.MODE_1) pitch = 0f
                    invalidate()
                    if (!cancel) return true
                }
                if (pid == rightPointerId || cancel) {
                    rightPointerId = MotionEvent.INVALID_POINTER_ID
                    roll = 0f
                    // In Mode 2 the right y axis is pitch, so it recenters here while throttle
                    // keeps its value.
                    if (stickMode == StickMode.MODE_2) pitch = 0f
                    invalidate()
                    return true
                }
            }
        }
        // Reached when the lifted pointer owned no pad, or for actions not handled above.
        return super.onTouchEvent(event)
    }

    private fun updateLeft(x: Float, y: Float, cx: Float, cy: Float, r: Float) {
        // Dividing by the radius rather than the 1.45 grab radius makes touches beyond the ring
        // clamp at full deflection. For example, 87 dp right of center with r = 58 dp gives 1.5,
        // which clamps to 1.
        yaw = ((x - cx) / r).coerceIn(-1f, 1f)
        // cy - y flips screen y so that up is positive.
        val ny = ((cy - y) / r).coerceIn(-1f, 1f)
        // Mode 2: left y = throttle; Mode 1: left y = pitch.
        if (stickMode == StickMode.MODE_2) {
            // Maps -1..1 to 0..1: center gives 0.5, top 1 and bottom 0.
            throttle01 = ((ny + 1f) * 0.5f).coerceIn(0f, 1f)
        } else {
            pitch = ny
        }
        invalidate()
    }

    private fun updateRight(x: Float, y: Float, cx: Float, cy: Float, r: Float) {
        roll = ((x - cx) / r).coerceIn(-1f, 1f)
        val ny = ((cy - y) / r).coerceIn(-1f, 1f)
        if (stickMode == StickMode.MODE_2) {
            pitch = ny // up = pitch forward
        } else {
            // Same 0..1 throttle mapping as the left pad uses in Mode 2.
            throttle01 = ((ny + 1f) * 0.5f).coerceIn(0f, 1f)
        }
        invalidate()
    }
}
