/*
 * Steps FlightPhysicsEngine directly with fixed time steps and stick inputs, teleporting the drone
 * to gate centres to trigger passes and recording each onGatePassed callback. Lap, score and times
 * are read back through snapshot().
 */
package com.lanreria.mabarfpv.physics

import com.lanreria.mabarfpv.model.GateDef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class FlightPhysicsEngineTest {

    private val engine = FlightPhysicsEngine()
    private val hover = StickInput(throttle01 = 0.25f)
    /**
     * Each entry is the gate index, whether it closed a lap and whether it finished the race.
     */
    private val passed = mutableListOf<Triple<Int, Boolean, Boolean>>()

    init {
        engine.onGatePassed = { i, lapDone, finished -> passed += Triple(i, lapDone, finished) }
    }

    /** Puts the drone at the gate's centre, at rest, and runs one step there. */
    private fun flyTo(g: GateDef, dt: Float = 0.01f) {
        engine.x = g.x; engine.y = g.y; engine.z = g.z
        engine.vx = 0f; engine.vy = 0f; engine.vz = 0f
        engine.step(dt, hover)
    }

    @Test
    fun gatesCountOnlyInCourseOrder() {
        engine.toggleArm()
        val gates = engine.arena.gates
        // Gate 1 before gate 0 is ignored: no callback, and the next gate stays 0.
        flyTo(gates[1])
        assertEquals(0, engine.snapshot().nextGateIndex)
        assertTrue(passed.isEmpty())
        flyTo(gates[0])
        flyTo(gates[1])
        assertEquals(listOf(0, 1), passed.map { it.first })
        assertEquals(2, engine.snapshot().nextGateIndex)
        assertEquals(300, engine.snapshot().score)
    }

    @Test
    fun threeLapsFinishTheRaceAndKeepTheFastestTime() {
        engine.toggleArm()
        val gates = engine.arena.gates
        // 24 frames at 60 fps take 400 ms, fractions of a millisecond included.
        repeat(3) { gates.forEach { g -> flyTo(g, 1f / 60f) } }
        // Eight gates a lap, so passes 7, 15 and 23 close the laps and only the 24th finishes the
        // race.
        assertEquals(listOf(7, 15, 23), passed.withIndex().filter { it.value.second }.map { it.index })
        assertEquals(listOf(23), passed.withIndex().filter { it.value.third }.map { it.index })
        val first = engine.snapshot().bestTimeMs!!
        assertEquals(400L, first)
        // Finishing resets the lap to 1 and the race clock to 0, while the best time stays.
        assertEquals(1, engine.snapshot().lap)
        assertEquals(0L, engine.snapshot().raceTimeMs)

        // A slower race leaves the best time alone.
        repeat(3) { gates.forEach { g -> flyTo(g, 0.025f) } }
        assertEquals(first, engine.snapshot().bestTimeMs)
    }

    @Test
    fun hardImpactCrashesAndReArmingStartsOver() {
        var crashes = 0
        engine.onCrashed = { crashes++ }
        engine.toggleArm()
        engine.step(0.02f, hover)
        // At 20 m/s downward the drone moves 0.4 m in this 20 ms step, from 0.5 to 0.1, below the
        // 0.35 m resting height.
        engine.y = 0.5f; engine.vy = -20f
        engine.step(0.02f, hover)
        val crashed = engine.snapshot()
        assertEquals(1, crashes)
        assertTrue(crashed.crashed)
        assertFalse(crashed.armed)
        assertEquals("CRASHED", crashed.statusText)

        assertTrue(engine.toggleArm())
        val rearmed = engine.snapshot()
        assertFalse(rearmed.crashed)
        assertEquals(0L, rearmed.raceTimeMs)
        // Re-arming puts the drone back at the start, 0.35 m up and 4 m along z.
        assertEquals(0.35f, engine.y, 1e-6f)
        assertEquals(4f, engine.z, 1e-6f)
    }

    @Test
    fun softLandingDoesNotCrash() {
        engine.toggleArm()
        engine.y = 0.4f; engine.vy = -3f
        // 3 m/s down for 20 ms moves only 0.06 m, from 0.4 to 0.34, and the height clamps to 0.35
        // without a crash.
        engine.step(0.02f, StickInput())
        assertFalse(engine.crashed)
        assertEquals(0.35f, engine.y, 1e-6f)
        assertNull(engine.snapshot().bestTimeMs)
    }

    /** Rolls right with a small stick for 0.3 s, centres the stick for 1.5 s; returns the roll in degrees. */
    private fun rollAfterRelease(mode: FlightMode): Float = FlightPhysicsEngine().run {
        flightMode = mode
        toggleArm()
        // Starting 30 m up keeps the ground out of the 1.8 s run.
        y = 30f
        repeat(30) { step(0.01f, StickInput(throttle01 = 0.26f, roll = 0.3f)) }
        assertTrue(snapshot().rollDeg > 10f)
        repeat(150) { step(0.01f, StickInput(throttle01 = 0.26f)) }
        snapshot().rollDeg
    }

    @Test
    fun angleModeLevelsItselfWhileAcroHoldsTheAttitude() {
        assertTrue(abs(rollAfterRelease(FlightMode.ANGLE)) < 1f)
        assertTrue(rollAfterRelease(FlightMode.ACRO) > 15f)
    }

    @Test
    fun angleModeLimitsTheTilt() {
        // The engine keeps its default flight mode here, so that default has to cap pitch near 48
        // degrees, give or take 3, after 2 s of full stick.
        engine.toggleArm()
        engine.y = 30f
        repeat(200) { engine.step(0.01f, StickInput(throttle01 = 0.3f, pitch = 1f)) }
        assertEquals(48f, engine.snapshot().pitchDeg, 3f)
    }
}
