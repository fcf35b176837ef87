package com.lanreria.mabarfpv.physics

import com.lanreria.mabarfpv.model.ArenaDef
import com.lanreria.mabarfpv.model.DroneDef
import com.lanreria.mabarfpv.model.GateDef
import com.lanreria.mabarfpv.model.MabarCatalog
import kotlin.math.*

/**
 * FlightPhysicsEngine — virtual flight controller + multirotor physics.
 *
 * Simulates:
 * - Quaternion orientation
 * - Rate curves with expo
 * - First-order thrust response
 * - Airspeed-dependent aerodynamic drag
 * - Wind with gusts
 * - Gate pass checks by distance
 */
class FlightPhysicsEngine {

    // ==================== Simulation state ====================
    var x = 0f; var y = 0.35f; var z = 4f      // position (world) — start on the pad's skids above ground
    var vx = 0f; var vy = 0f; var vz = 0f      // linear velocity (m/s)
    var qw = 1f; var qx = 0f; var qy = 0f; var qz = 0f // Orientation quaternion (Body -> Earth)

    // orientation derived from quaternion (in radians), for HUD / telemetry display
    var yaw = 0f
    var pitch = 0f
    var roll = 0f

    // Internal simulation values
    private val rate = FloatArray(3)      // body angular rate [x, y, z] (rad/s)
    private val integral = FloatArray(3)  // angle / rate integral error term
    private val accel = FloatArray(3)     // angular acceleration limited by motor inertia
    private val lastTarget = FloatArray(3) // baseline target value to compute feed-forward
    var motor = 0f                        // actual throttle motor response (0..1)
        private set
    var armed = false
        private set
    var crashed = false
        private set
    private var elapsedSec = 0f           // scene age (seconds, for wind oscillation)

    // ==================== Config & Presets ====================
    var arena: ArenaDef = MabarCatalog.arenas.first()
        private set
    var droneDef: DroneDef = MabarCatalog.findDrone("five")
        private set
    var params: PhysicsParams = PhysicsParams.PRESETS.getValue("standard")
    var flightMode: FlightMode = FlightMode.ANGLE
    var cameraMode: CameraMode = CameraMode.FPV
    var cameraUptiltDeg = 24f // camera upward tilt

    // ==================== Race state ====================
    private var nextGate = 0
    private var lap = 1
    private val totalLaps = 3
    private var raceElapsedMs = 0.0
    private var bestTimeMs: Long? = null
    private var score = 0
    private var batteryPct = 100f

    // Events / callbacks
    var onGatePassed: ((gateIndex: Int, lapDone: Boolean, finished: Boolean) -> Unit)? = null
    var onCrashed: (() -> Unit)? = null

    // ==================== Helpers ====================
    fun selectArena(arenaDef: ArenaDef, savedBestMs: Long?) {
        // Best time survives this call because reset never clears it.
        arena = arenaDef; bestTimeMs = savedBestMs; reset()
    }

    fun selectDrone(def: DroneDef) {
        // Position and race progress are kept; only the controller state restarts.
        droneDef = def; resetDynamics()
    }

    fun toggleArm(): Boolean {
        // Crashing sets armed false, so arming after a crash resets the race and arms in one call.
        if (crashed) reset()
        armed = !armed
        if (!armed) motor = 0f
        return armed
    }

    /** Resets the flight simulation state to start state. */
    fun reset() {
        x = 0f; y = 0.35f; z = 4f; vx = 0f; vy = 0f; vz = 0f
        qw = 1f; qx = 0f; qy = 0f; qz = 0f
        yaw = 0f; pitch = 0f; roll = 0f
        elapsedSec = 0f
        raceElapsedMs = 0.0; lap = 1; nextGate = 0; score = 0
        crashed = false; batteryPct = 100f
        resetDynamics()
    }

    /** Resets internal physics helpers without losing the arena, timings, and starting placement. */
    private fun resetDynamics() {
        rate.fill(0f); integral.fill(0f); accel.fill(0f); lastTarget.fill(0f)
        motor = 0f
    }

    /** Curve converting stick deflection to angular rate (center rate + expo up to max rate). */
    private fun rateCurve(v: Float, c: PhysicsParams): Float {
        val s = v.coerceIn(-1f, 1f)
        val a = abs(s)
        // The exponent runs from 2.8 to 5.2 as rateExpo goes 0..1. Full stick always yields
        // exactly maxRate. Example: stick 0.5, centerRate 200, maxRate 670, expo 0 gives 100 + 470
        // × 0.5^2.8 ≈ 167.5 deg/s.
        val exp = 2.8f + c.rateExpo * 2.4f
        return s.sign * (c.centerRate * a + (c.maxRate - c.centerRate) * a.pow(exp))
    }

    /** Throttle curve with a mid point and expo. */
    private fun throttleCurve(t: Float, c: PhysicsParams): Float {
        val x = t.coerceIn(0f, 1f)
        val mid = c.throttleMid
        val expo = c.throttleExpo
        // throttleMid must be strictly between 0 and 1, since both branches divide by it. Each
        // half blends linear with smoothstep, and both meet at mid, so the curve stays continuous.
        // Example: mid 0.5, expo 1, stick 0.1 gives 0.052.
        val shaped = if (x <= mid) {
            val xi = x / mid
            mid * ((1 - expo) * xi + expo * xi * xi * (3 - 2 * xi))
        } else {
            val xi = (x - mid) / (1 - mid)
            mid + (1 - mid) * ((1 - expo) * xi + expo * xi * xi * (3 - 2 * xi))
        }
        return (shaped * c.throttleLimit).coerceIn(0f, 1f)
    }

    // ==================== Main step ====================
    fun step(rawDt: Float, stick: StickInput) {
        // At 60 fps a 0.0167 s frame passes unchanged, but a 0.1 s stall is cut to 0.025 s, so
        // after a hitch the simulation runs behind wall time.
        val dt = rawDt.coerceIn(0.001f, 0.025f) // sub-step (janky frames don't blow up physics)
        elapsedSec += dt
        val c = params
        val deg = (PI / 180.0).toFloat()

        if (armed && !crashed) {
            raceElapsedMs += dt * 1000.0
            // simple battery drain: constant + throttle-driven
            batteryPct = (batteryPct - (0.12f + motor * 0.35f) * dt).coerceAtLeast(5f)

            // ---------- Angular loop (PID + feed-forward) ----------
            val sticks = floatArrayOf(stick.roll.coerceIn(-1f,1f), stick.pitch.coerceIn(-1f,1f), stick.yaw.coerceIn(-1f,1f))
            val cur = floatArrayOf(roll, pitch, yaw)

            for (i in 0..2) {
                val stickInp = sticks[i]
                val desiredRate: Float
                // Yaw (index 2) always uses the rate curve, even in ANGLE mode.
                if (flightMode == FlightMode.ANGLE && i != 2) {
                    // Angle mode: error correction to reach target angle + leveling
                    val maxAngle = 48f * deg
                    val targetAngle = stickInp * maxAngle * droneDef.response
                    val errAngle = targetAngle - cur[i]
                    // A gain of 5.8 turns an angle error of 0.5 rad into a request of 2.9 rad/s,
                    // before the maxRate clamp.
                    desiredRate = (errAngle * 5.8f).coerceIn(-c.maxRate * deg, c.maxRate * deg)
                } else {
                    // Rate mode (Acro)
                    desiredRate = rateCurve(stickInp, c) * deg * droneDef.response * (if (i == 2) 0.82f else 1.0f)
                }

                // PID logic
                val err = desiredRate - rate[i]
                // This clamp bounds integral windup while the drone is held against a limit.
                integral[i] = (integral[i] + err * dt).coerceIn(-2.5f, 2.5f)
                // derivative of the target rate, used for feed-forward
                val dTarget = ((desiredRate - lastTarget[i]) / dt).coerceIn(-130f, 130f)
                
                // Split PTerm, ITerm, DTerm calculation
                val pTerm = (c.p / 50f * 17f) * err
                val iTerm = (c.i / 60f * 2.1f) * integral[i]
                // Damping acts on the filtered accel state, not on the error derivative.
                val dTerm = -(c.d / 30f) * 0.21f * accel[i]
                val feedForward = (c.ff / 100f * 0.20f) * dTarget
                
                // Output limit based on response and drone inertia
                val outputLimit = (c.response * 50f * droneDef.response / droneDef.inertia).coerceIn(15f, 135f)
                val commandedAccel = (pTerm + iTerm + dTerm + feedForward).coerceIn(-outputLimit, outputLimit)
                
                // This is an exponential first-order lag, so the smoothing stays consistent for
                // any dt. Example: response 1, drone response 1, inertia 1, dt 0.01 gives a0 = 1 −
                // e^−0.37 ≈ 0.31.
                val a0 = 1f - exp(-dt * (c.response * 25f * droneDef.response + 12f) / droneDef.inertia)
                accel[i] += (commandedAccel - accel[i]) * a0
                // The 1.35× margin lets the actual rate overshoot the stick's maximum rate.
                rate[i] = (rate[i] + accel[i] * dt).coerceIn(-c.maxRate * deg * 1.35f, c.maxRate * deg * 1.35f)
                // Stored after use, so next step's feed-forward sees this step's target.
                lastTarget[i] = desiredRate
            }

            // Propagate angular velocity to Quaternion
            val p = -rate[1]   // pitch rate -> rotate around x
            val ry = -rate[2]  // yaw rate -> rotate around y
            val r = -rate[0]   // roll rate -> rotate around z
            val half = 0.5f * dt

            // Quaternion differential integration: q_new = q + 0.5 * q * omega * dt
            val dw = -qx * p - qy * ry - qz * r
            val dx = qw * p + qy * r - qz * ry
            val dy = qw * ry - qx * r + qz * p
            val dz = qw * r + qx * ry - qy * p

            qw += dw * half
            qx += dx * half
            qy += dy * half
            qz += dz * half

            // Normalize Quaternion
            val mag = sqrt(qw * qw + qx * qx + qy * qy + qz * qz).coerceAtLeast(1e-6f)
            // Euler integration drifts the quaternion's length, so it is renormalized every step.
            // The 1e-6 floor avoids a division by zero.
            qw /= mag; qx /= mag; qy /= mag; qz /= mag

            // Update Euler representations for HUD
            updateEulerFromQuat()

            // ---------- Linear loop (thrust & gravity & wind) ----------
            val targetMotor = throttleCurve(stick.throttle01, c)
            val motorRate = 19f * c.response * droneDef.response / droneDef.inertia // acceleration/deceleration response
            val m0 = 1f - exp(-dt * motorRate)
            motor += (targetMotor - motor) * m0

            // Local UP vector from Quaternion
            val up = computeUpVector()
            
            // Thrust force
            val baseThrust = 27.5f // thrust scale
            val maxAccel = droneDef.thrust * baseThrust
            // Armed thrust never drops below 14% of max. With thrust 1 that is 3.85 m/s² at idle
            // and 27.5 m/s² at full.
            val thr = maxAccel * (0.14f + motor * 0.86f)

            // Dynamic Wind vector simulation with oscillations / gusts
            val wA = c.windDirection * deg
            // With gust 1, the factor swings between about 0.49 and 1.51.
            val gust = 1f + c.gust * (0.3f * sin(elapsedSec * 0.9f) + 0.21f * sin(elapsedSec * 2.3f + 1.2f))
            // Wind is horizontal only; 0° blows toward +X.
            val wX = cos(wA) * c.wind * gust
            val wZ = sin(wA) * c.wind * gust

            // Relative airspeed & Drag
            val relVx = vx - wX
            val relVy = vy - 0f
            val relVz = vz - wZ
            val airSpeed = sqrt(relVx * relVx + relVy * relVy + relVz * relVz)
            // drag grows with airspeed, scaled by drone drag / top speed and preset drag
            val dragCoef = (0.38f + 0.022f * airSpeed) * droneDef.drag / droneDef.speed * c.drag

            // Linear motion integration
            vx += (up[0] * thr - relVx * dragCoef) * dt
            // Gravity is applied as an acceleration, independent of mass.
            vy += (up[1] * thr - c.gravity - relVy * dragCoef) * dt
            vz += (up[2] * thr - relVz * dragCoef) * dt
            x += vx * dt; y += vy * dt; z += vz * dt

            // Ground collision
            val skidY = 0.35f // skid height above ground
            if (y <= skidY) {
                // 13.5 m/s is 48.6 km/h; 1.35 rad is about 77° of tilt.
                val hardImpact = sqrt(vx * vx + vy * vy + vz * vz) > 13.5f ||
                    abs(roll) > 1.35f || abs(pitch) > 1.35f
                if (hardImpact) {
                    y = skidY
                    vx = 0f; vy = 0f; vz = 0f; crashed = true; armed = false; motor = 0f
                    onCrashed?.invoke()
                    // Returning here skips the gate check on the crash step.
                    return
                }
                y = skidY
                if (vy < 0f) vy = 0f // soft sit, no bounce
                vx *= 0.88f; vz *= 0.88f // ground friction
            }

            // ---------- Gate pass check ----------
            checkGatePass()
        } else {
            // Standby: fall back to the ground and settle (skids above the ground)
            if (y > 0.35f) {
                vy -= c.gravity * dt; y += vy * dt
                if (y <= 0.35f) { y = 0.35f; vy = 0f; vx *= 0.7f; vz *= 0.7f }
            } else {
                vx *= 0.85f; vz *= 0.85f // ground friction
            }
            // The motor decays by a fixed factor per call, so spin-down time depends on the call
            // rate.
            motor *= 0.88f // slow motor spin down
        }
    }

    private fun checkGatePass() {
        val gates = arena.gates
        if (gates.isEmpty()) return
        // nextGate stays in range because it wraps at gates.size and reset zeroes it.
        val g = gates[nextGate]
        val dx = x - g.x; val dy = y - g.y; val dz = z - g.z
        val dist = sqrt(dx * dx + dy * dy + dz * dz)
        // A gate counts as passed within 3.4 m of its center.
        val hit = dist < 3.4f
        if (hit) {
            val gi = nextGate
            score += 150; nextGate += 1
            var lapDone = false; var finished = false
            if (nextGate >= gates.size) {
                nextGate = 0; lapDone = true
                // Best time is only recorded after the final lap. Lap and clock then restart
                // immediately, while score keeps accumulating.
                if (lap >= totalLaps) {
                    finished = true
                    // save best time if faster
                    bestTimeMs = if (bestTimeMs == null || raceElapsedMs < bestTimeMs!!) raceElapsedMs.toLong() else bestTimeMs
                    lap = 1; raceElapsedMs = 0.0
                } else lap += 1
            }
            // The callback fires after state is updated, so listeners already see the next gate.
            onGatePassed?.invoke(gi, lapDone, finished)
        }
    }


    /**
     * Updates yaw, pitch, roll (Euler angles) from Quaternion.
     * Representing rotation around global UP (yaw) and body-space right (pitch) & forward (roll).
     */
    private fun updateEulerFromQuat() {
        val up = computeUpVector()
        val f = computeForwardVector()
        
        // Pitch is angle of forward vector relative to global horizon
        pitch = asin((-f[1]).coerceIn(-1f, 1f))
        
        // Roll is angle of right vector relative to global horizon
        val r = computeRightVector()
        roll = atan2(-r[1], up[1])
        
        // Yaw is angle of forward vector inside horizontal plane
        yaw = atan2(f[0], -f[2])
    }

    /** Local UP vector in world axes acquired from quaternion */
    fun computeUpVector(): FloatArray {
        // Up, forward and right are column 1, negated column 2 and column 0 of
        // writeRotationMatrix.
        val upX = 2f * (qx * qy - qw * qz)
        val upY = 1f - 2f * (qx * qx + qz * qz)
        val upZ = 2f * (qy * qz + qw * qx)
        return floatArrayOf(upX, upY, upZ)
    }

    /** Local FORWARD vector in world axes acquired from quaternion (forward is -Z) */
    fun computeForwardVector(): FloatArray {
        val fX = -2f * (qx * qz + qw * qy)
        val fY = -2f * (qy * qz - qw * qx)
        val fZ = -(1f - 2f * (qx * qx + qy * qy))
        return floatArrayOf(fX, fY, fZ)
    }

    /** Local RIGHT vector in world axes acquired from quaternion */
    fun computeRightVector(): FloatArray {
        val rX = 1f - 2f * (qy * qy + qz * qz)
        val rY = 2f * (qx * qy + qw * qz)
        val rZ = 2f * (qx * qz - qw * qy)
        return floatArrayOf(rX, rY, rZ)
    }

    /** Writes a 4x4 rotation matrix built from the quaternion into the array */
    fun writeRotationMatrix(out: FloatArray) {
        val xx = qx * qx
        val yy = qy * qy
        val zz = qz * qz
        val xy = qx * qy
        val xz = qx * qz
        val yz = qy * qz
        val wx = qw * qx
        val wy = qw * qy
        val wz = qw * qz

        // OpenGL Column-Major Rotation Matrix layout: index = row + 4 * column
        out[0] = 1f - 2f * (yy + zz)   // col 0, row 0
        out[1] = 2f * (xy + wz)        // col 0, row 1
        out[2] = 2f * (xz - wy)        // col 0, row 2
        out[3] = 0f

        out[4] = 2f * (xy - wz)        // col 1, row 0
        out[5] = 1f - 2f * (xx + zz)   // col 1, row 1
        out[6] = 2f * (yz + wx)        // col 1, row 2
        out[7] = 0f

        out[8] = 2f * (xz + wy)        // col 2, row 0
        out[9] = 2f * (yz - wx)        // col 2, row 1
        out[10] = 1f - 2f * (xx + yy) // col 2, row 2
        out[11] = 0f

        out[12] = 0f
        out[13] = 0f
        out[14] = 0f
        out[15] = 1f
    }

    /** Telemetry snapshot for HUD. */
    fun snapshot(): TelemetrySnapshot {
        val speedMs = sqrt(vx * vx + vy * vy + vz * vz)
        // Example: 10 m/s is 36 km/h.
        val speed = (speedMs * 3.6f).roundToInt() // km/h
        val g = arena.gates.getOrNull(nextGate)
        val gateDist = if (g != null) sqrt((g.x - x).pow(2) + (g.y - y).pow(2) + (g.z - z).pow(2)) else 0f
        val bearing = if (g != null) {
            // 0 means the gate is straight ahead; the result uses the same convention as yaw.
            val b = atan2((g.x - x).toDouble(), (-(g.z - z)).toDouble()).toFloat()
            wrapDeg((b - yaw) * 180f / PI.toFloat())
        } else 0f
        return TelemetrySnapshot(
            speedKmh = speed, altitudeM = y, verticalSpeedMs = vy,
            throttlePct = (motor * 100).roundToInt().coerceIn(0, 100),
            armed = armed, crashed = crashed,
            flightMode = flightMode, cameraMode = cameraMode,
            lap = lap, totalLaps = totalLaps,
            nextGateIndex = nextGate, totalGates = arena.gates.size,
            gateDistanceM = gateDist, gateBearingDeg = bearing,
            raceTimeMs = raceElapsedMs.toLong(), bestTimeMs = bestTimeMs, score = score,
            voltage = 21f + (batteryPct / 100f) * 4.2f,
            pitchDeg = pitch * 57.29578f,
            rollDeg = roll * 57.29578f,
            yawDeg = wrapDeg(yaw * 57.29578f),
            statusText = when { crashed -> "CRASHED"; armed -> "ARMED / LIVE"; else -> "STANDBY" },
        )
    }

    // ---------- helper ----------


    private fun wrapAngle(a: Float): Float {
        var r = a
        while (r > PI) r -= (2 * PI).toFloat()
        while (r < -PI) r += (2 * PI).toFloat()
        return r
    }

    // Kotlin % keeps the dividend's sign, so both folds are needed. Example: 540 becomes 180 and
    // −450 becomes −90.
    private fun wrapDeg(d: Float): Float {
        var r = d % 360f
        if (r > 180f) r -= 360f
        if (r < -180f) r += 360f
        return r
    }
}
