/*
 * Pairs each Android MotionEvent axis code with a display label, and lets a raw axis code be
 * looked up again as one of these entries.
 */
package com.lanreria.mabarfpv.physics

import android.view.MotionEvent

/** Mapping internal axis ke event [android.view.MotionEvent] Android. */
enum class PhysicalAxis(val axisCode: Int, val label: String) {
    AXIS_X(MotionEvent.AXIS_X, "AXIS_X (Ch1 / Kiri ↔)"),
    AXIS_Y(MotionEvent.AXIS_Y, "AXIS_Y (Ch2 / Kiri ↕)"),
    AXIS_Z(MotionEvent.AXIS_Z, "AXIS_Z (Ch3 / Kanan ↔)"),
    AXIS_RX(MotionEvent.AXIS_RX, "AXIS_RX (Ch4 / Alt)"),
    AXIS_RY(MotionEvent.AXIS_RY, "AXIS_RY (Ch5 / Alt)"),
    AXIS_RZ(MotionEvent.AXIS_RZ, "AXIS_RZ (Ch6 / Kanan ↕)"),
    AXIS_THROTTLE(MotionEvent.AXIS_THROTTLE, "AXIS_THROTTLE"),
    AXIS_RUDDER(MotionEvent.AXIS_RUDDER, "AXIS_RUDDER")
    ;
    companion object {
        /**
         * Any code not in the list returns AXIS_X instead of null or an exception, so an
         * unrecognized axis silently reads as the first channel.
         */
        fun fromCode(code: Int): PhysicalAxis = entries.firstOrNull { it.axisCode == code } ?: AXIS_X
    }
}
