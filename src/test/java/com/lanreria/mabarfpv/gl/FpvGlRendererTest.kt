/*
 * Builds an FpvGlRenderer over a real FlightPhysicsEngine and FpvAudioEngine, feeding it the
 * current stick through a lambda and storing each telemetry snapshot it hands back. Tests steer by
 * reassigning stick or setting the physics engine's state between frames, and one test swaps in a
 * GLES20 shadow to read back mesh vertex data.
 */
package com.lanreria.mabarfpv.gl

import android.opengl.GLES20
import com.lanreria.mabarfpv.audio.FpvAudioEngine
import com.lanreria.mabarfpv.model.MabarCatalog
import com.lanreria.mabarfpv.physics.CameraMode
import com.lanreria.mabarfpv.physics.FlightPhysicsEngine
import com.lanreria.mabarfpv.physics.StickInput
import com.lanreria.mabarfpv.physics.TelemetrySnapshot
import java.lang.reflect.Proxy
import java.nio.Buffer
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric's GL runs and draws nothing, so these check what the frames do to the flight. */
@RunWith(RobolectricTestRunner::class)
class FpvGlRendererTest {

    private val physics = FlightPhysicsEngine()
    private var stick = StickInput()
    private var telemetry = TelemetrySnapshot()
    private val renderer = FpvGlRenderer(physics, FpvAudioEngine(), { stick }) { telemetry = it }
    /**
     * Every call returns null, which fits void methods; a GL10 method with a primitive result
     * would throw NullPointerException through this proxy.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    /**
     * The sleep comes before each draw, so every frame follows a real gap of gapMs.
     */
    private fun frames(n: Int, gapMs: Long) = repeat(n) {
        Thread.sleep(gapMs)
        renderer.onDrawFrame(gl)
    }

    @Test
    fun flightThroughFramesArmsClimbsAndPassesGates() {
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 800, 400)
        physics.toggleArm()
        stick = StickInput(throttle01 = 0.8f)
        frames(40, 20)
        assertTrue(telemetry.armed)
        assertTrue(telemetry.altitudeM > 1.5f && telemetry.verticalSpeedMs > 0f)
        assertTrue(telemetry.throttlePct > 50)

        stick = StickInput(throttle01 = 0.26f)
        // Each pass puts the drone at rest on the next gate's centre for one 40 ms frame; the
        // modulo needs exactly eight gates, wrapping to 0 after the last.
        for ((i, g) in physics.arena.gates.withIndex()) {
            physics.x = g.x; physics.y = g.y; physics.z = g.z
            physics.vx = 0f; physics.vy = 0f; physics.vz = 0f
            frames(1, 40)
            assertEquals((i + 1) % 8, telemetry.nextGateIndex)
        }
        assertEquals(2, telemetry.lap)
        assertEquals(1200, telemetry.score)
    }

    @Test
    @Config(shadows = [VertexUploads::class])
    fun monasBlocksStandOnTheGround() {
        // meshes lives in a companion object, so uploads from earlier runs have to be cleared.
        VertexUploads.meshes.clear()
        val built = ArenaBuilder.build(MabarCatalog.arenas.first { it.id == "monas" })
        // Meshes upload in batch order; 36 vertices of 11 floats make one box.
        val blocks = VertexUploads.meshes[built.batches.indexOfFirst { it.texType == TexType.BUILDING }]
        // One box is 36 × 11 = 396 floats, so this counts 28 boxes.
        assertEquals(28, blocks.size / 396)
        for (box in 0 until 28) {
            // The second of each vertex's floats is taken as its height; box 2, vertex 3 reads
            // index 2 × 396 + 3 × 11 + 1 = 826.
            val bottom = (0 until 36).minOf { blocks[box * 396 + it * 11 + 1] }
            assertEquals(0f, bottom, 1e-3f)
        }
    }

    /** Keeps the floats that each mesh hands to glBufferData, which Robolectric's GL drops. */
    @Implements(GLES20::class)
    class VertexUploads {
        companion object {
            val meshes = mutableListOf<FloatArray>()

            @JvmStatic @Implementation
            fun glBufferData(target: Int, size: Int, data: Buffer, usage: Int) {
                // duplicate reads through a second view, so the caller's buffer keeps its
                // position; the size argument is ignored, and a buffer that is not a FloatBuffer
                // throws ClassCastException here.
                val floats = (data as FloatBuffer).duplicate()
                meshes += FloatArray(floats.remaining()).also { floats.get(it) }
            }
        }
    }

    @Test
    fun arenaAndDroneRebuildsAndEveryCameraDraw() {
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        for (arena in MabarCatalog.arenas) {
            renderer.requestArenaRebuild(arena)
            physics.selectArena(arena, null)
            frames(1, 1)
        }
        MabarCatalog.drones.forEach { renderer.requestDroneRebuild(it); frames(1, 1) }
        CameraMode.entries.forEach { physics.cameraMode = it; frames(1, 40) }
        // These hold only while hangar is the last catalog arena and LOS the last CameraMode
        // entry.
        assertEquals("hangar", physics.arena.id)
        assertEquals(CameraMode.LOS, telemetry.cameraMode)
    }
}
