/*
 * Holds one immutable reading of flight, race and attitude values; as a data class it gets
 * equality and copy(), so any change means a new instance.
 */
package com.lanreria.mabarfpv.physics

/**
 * Defaults describe a disarmed, uncrashed craft before a race: lap 1 of 3, gate 0 of 8, no best
 * time (null), ANGLE mode, FPV camera, status STANDBY.
 */
data class TelemetrySnapshot(
    val speedKmh: Int = 0,
    val altitudeM: Float = 0.35f,
    val verticalSpeedMs: Float = 0f,
    val throttlePct: Int = 0,
    val armed: Boolean = false,
    val crashed: Boolean = false,
    val flightMode: FlightMode = FlightMode.ANGLE,
    val cameraMode: CameraMode = CameraMode.FPV,
    val lap: Int = 1,
    val totalLaps: Int = 3,
    val nextGateIndex: Int = 0,
    val totalGates: Int = 8,
    val gateDistanceM: Float = 0f,
    val gateBearingDeg: Float = 0f,
    val raceTimeMs: Long = 0L,
    val bestTimeMs: Long? = null,
    val score: Int = 0,
    val voltage: Float = 25.2f,
    val pitchDeg: Float = 0f,
    val rollDeg: Float = 0f,
    val yawDeg: Float = 0f,
    val statusText: String = "STANDBY"
)
