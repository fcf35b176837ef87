/*
 * Runs one frame of an FPV drone flight view on the OpenGL thread. Each frame measures and clamps
 * the time step, applies any queued arena or drone rebuild, advances the physics in two sub-steps,
 * and sends speed and motor state to audio. It sends HUD telemetry at a throttled rate, then
 * builds the camera and draws a full-screen sky followed by the world. Rebuild requests can come
 * from any thread through atomic slots, but GL objects are only created and released inside
 * renderer callbacks. The projection, view and scratch matrices are shared fields, so setupCamera
 * must run before drawSky and drawWorld each frame.
 */
package com.lanreria.mabarfpv.gl

import android.graphics.Color
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.lanreria.mabarfpv.audio.FpvAudioEngine
import com.lanreria.mabarfpv.model.ArenaDef
import com.lanreria.mabarfpv.model.DroneDef
import com.lanreria.mabarfpv.physics.CameraMode
import com.lanreria.mabarfpv.physics.FlightPhysicsEngine
import com.lanreria.mabarfpv.physics.StickInput
import com.lanreria.mabarfpv.physics.TelemetrySnapshot
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.sqrt

/**
 * GLSurfaceView renderer: advances the flight physics each frame, feeds audio and HUD telemetry,
 * and draws the sky, arena, gates and drone.
 */
class FpvGlRenderer(
    private val physics: FlightPhysicsEngine,
    private val audio: FpvAudioEngine,
    private val stickProvider: () -> StickInput,
    private val onTelemetry: (TelemetrySnapshot) -> Unit
) : GLSurfaceView.Renderer {

    private val textures = TextureManager()
    private lateinit var skyShader: ShaderProgram
    private lateinit var worldShader: ShaderProgram
    /**
     * Holds the vertex array name created by initSkyQuad; it stays 0 until onSurfaceCreated has
     * run.
     */
    private var skyVao = 0

    /**
     * Stays null until onSurfaceCreated builds it; while it is null, drawWorld returns at once and
     * nothing but the sky is drawn.
     */
    private var builtArena: BuiltArena? = null
    private var droneMesh: DroneMesh? = null

    // Pending resource requests untuk rekonstruksi realtime pada thread OpenGL
    private val pendingArena = AtomicReference<ArenaDef?>(null)
    /**
     * Works like pendingArena: a later request overwrites one that has not been used yet, so only
     * the newest drone is built.
     */
    private val pendingDrone = AtomicReference<DroneDef?>(null)

    /**
     * lastHudNs starts at 0, so the first frame always passes the HUD throttle check and sends
     * telemetry.
     */
    private var lastFrameNs = 0L
    private var lastHudNs = 0L
    private var animTime = 0f

    /**
     * Both start at 1 and are floored at 1, so the aspect ratio in setupCamera never divides by
     * zero, even before onSurfaceChanged runs.
     */
    private var width = 1
    private var height = 1

    // Chase Camera Lerp Relax state
    private var chaseX = 0f
    /**
     * These persist between frames because the chase camera eases toward its target instead of
     * jumping; only an arena rebuild snaps them.
     */
    private var chaseY = 2f
    private var chaseZ = 8.5f

    /**
     * Propeller spin angle in degrees, advanced in onDrawFrame and wrapped by % 360.
     */
    private var propAngle = 0f

    // Reusable matrices
    private val projMatrix = FloatArray(16)
    /**
     * Scratch matrices shared by all draw calls; modelMatrix and mvpMatrix are overwritten for
     * each object, so every object must upload its uniforms before the next one writes them.
     */
    private val viewMatrix = FloatArray(16)
    private val viewProjMatrix = FloatArray(16)
    private val invViewProjMatrix = FloatArray(16)
    private val modelMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)

    // ========================= PUBLIC INTERFACE =========================

    fun requestArenaRebuild(arena: ArenaDef) {
        pendingArena.set(arena)
    }

    fun requestDroneRebuild(drone: DroneDef) {
        pendingDrone.set(drone)
    }

    /**
     * Runs on the GL thread whenever a context is created, so shaders, textures, the sky quad and
     * both meshes are all created against that new context.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_CULL_FACE)
        GLES30.glCullFace(GLES30.GL_BACK)

        // 1. Inisialisasi procedural sky shader
        skyShader = ShaderProgram(ShaderProgram.SKY_VERTEX, ShaderProgram.SKY_FRAGMENT)

        // 2. Inisialisasi world shader (Blinn-Phong with Hemisphere Ambient & Exponential Fog)
        worldShader = ShaderProgram(ShaderProgram.WORLD_VERTEX, ShaderProgram.WORLD_FRAGMENT)

        textures.initAll()
        initSkyQuad()

        // Initial Build
        builtArena = ArenaBuilder.build(physics.arena)
        // Builds from the definitions the physics engine holds now; a queued request is not
        // cleared here and replaces these on the next frame.
        droneMesh = DroneMesh(physics.droneDef)

        // Seeds the frame clock so the first onDrawFrame measures only the time since setup.
        lastFrameNs = System.nanoTime()
    }

    override fun onSurfaceChanged(gl: GL10, w: Int, h: Int) {
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        GLES30.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10) {
        val now = System.nanoTime()
        // Delta Time clamping for consistent simulation steps
        val dt = ((now - lastFrameNs) / 1_000_000_000f).coerceIn(0.001f, 0.050f)
        lastFrameNs = now
        animTime += dt

        // Handle dynamic runtime rebuilds safely on GL-Thread
        pendingArena.getAndSet(null)?.let {
            // The request is taken and cleared in one step, so each request is built once on the
            // GL thread and a newer one made meanwhile waits for the next frame.
            // The old arena's GL objects are released before they are replaced, and this happens
            // on the GL thread that owns them.
            builtArena?.dispose()
            builtArena = ArenaBuilder.build(it)
            // Reset Chase Camera coordinates
            chaseX = physics.x
            // Starts the chase camera 1.8 above and 4.5 along +Z from the drone, so it does not
            // sweep across the new arena from its old position.
            chaseY = physics.y + 1.8f
            chaseZ = physics.z + 4.5f
        }
        pendingDrone.getAndSet(null)?.let {
            droneMesh?.dispose()
            droneMesh = DroneMesh(it)
        }

        // 1. Fetch stick input
        val stick = stickProvider()

        // 2. Physics sub-steps per frame
        val subSteps = 2
        // With the 0.05 s cap, each physics step is at most 0.025 s.
        val subDt = dt / subSteps
        for (i in 0 until subSteps) {
            physics.step(subDt, stick)
        }

        // 3. Sync audio with motor output, speed and arm state
        val speedMs = sqrt(physics.vx * physics.vx + physics.vy * physics.vy + physics.vz * physics.vz)
        // Speed is the length of the velocity vector; the FPV field of view in setupCamera reuses
        // it.
        audio.updateTelemetry(physics.motor, speedMs, physics.armed)

        // 4. Smooth rotation animations of propellers based on motor exertion
        val rpmMultiplier = if (physics.armed) physics.motor * 2600f + 900f else 0f
        // Example: armed with motor 0.5 gives 0.5·2600+900 = 2200 degrees per second, which is
        // about 35 degrees in a 16 ms frame; when disarmed the angle stays still.
        propAngle = (propAngle + rpmMultiplier * dt) % 360f

        // 5. Throttle HUD updates to ~30 Hz (33ms)
        if (now - lastHudNs > 33_000_000L) {
            lastHudNs = now
            // Uses the frame timestamp, so at 60 fps the 33 ms gate passes about every second or
            // third frame.
            onTelemetry(physics.snapshot())
        }

        // 6. Clear screen buffers
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

        // 7. Compute Perspective Matrix & Compute Direct Active View Matrix based on camera mode
        val camPos = setupCamera(speedMs, dt)

        // 8. Precompute Inverse VP for analytical Skybox rays
        Matrix.multiplyMM(viewProjMatrix, 0, projMatrix, 0, viewMatrix, 0)
        // Needs projMatrix and viewMatrix from setupCamera for this frame; computing it earlier
        // would give the sky the previous frame's camera.
        Matrix.invertM(invViewProjMatrix, 0, viewProjMatrix, 0)

        // 9. Render Analytical Sky Quad
        drawSky(camPos)

        // 10. Render Arena World Geometries
        drawWorld(camPos)
    }

    private fun setupCamera(speedMs: Float, dt: Float): FloatArray {
        // Both sides are at least 1, so the ratio is always finite.
        val aspect = width.toFloat() / height
        
        // Field of view per camera mode; FPV widens with speed
        val baseFov = when (physics.cameraMode) {
            // Example: at 20 m/s the FOV is 96+9 = 105 degrees; at 40 m/s or faster the extra is
            // capped at 18, giving 114.
            CameraMode.FPV -> 96f + (speedMs * 0.45f).coerceAtMost(18f)
            CameraMode.CHASE -> 74f
            CameraMode.LOS -> 62f
        }
        // The near plane is 0.12 and the far plane is 950, so geometry beyond 950 units is
        // clipped.
        Matrix.perspectiveM(projMatrix, 0, baseFov, aspect, 0.12f, 950f)

        val camX: Float
        val camY: Float
        val camZ: Float

        when (physics.cameraMode) {
            CameraMode.FPV -> {
                // Camera shake scaled by motor output
                val shake = if (physics.armed) physics.motor * 0.008f else 0f
                // Two different frequencies on sin and cos give an irregular jitter; at motor 1
                // the amplitude is 0.008 units on each axis.
                val jx = kotlin.math.sin(animTime * 67f) * shake
                val jy = kotlin.math.cos(animTime * 83f) * shake

                camX = physics.x + jx
                camY = physics.y + 0.08f + jy
                camZ = physics.z

                // Setup Rotation matrix first
                val rotMat = FloatArray(16)
                val invRot = FloatArray(16)
                physics.writeRotationMatrix(rotMat)
                // For a pure rotation the transpose equals the inverse, which turns the drone's
                // body-to-world rotation into world-to-body.
                Matrix.transposeM(invRot, 0, rotMat, 0)

                // FPV model view with independent Uptilt
                Matrix.setIdentityM(viewMatrix, 0)
                // The uptilt rotation is applied last in view space, so the camera pitches
                // relative to the drone body rather than the world.
                Matrix.rotateM(viewMatrix, 0, -physics.cameraUptiltDeg, 1f, 0f, 0f)
                
                // Multiply by drone inverse rotation matrix (World -> Camera)
                val tmp = FloatArray(16)
                Matrix.multiplyMM(tmp, 0, viewMatrix, 0, invRot, 0)
                // Writes tmp × translate(−cam) into viewMatrix, giving uptilt · inverse rotation ·
                // translation: world points are shifted to the camera and then rotated.
                Matrix.translateM(viewMatrix, 0, tmp, 0, -camX, -camY, -camZ)
            }
            CameraMode.CHASE -> {
                // Exponential Chase Camera Interpolation Smoothing Tracker
                val fwd = physics.computeForwardVector()
                val targetX = physics.x - fwd[0] * 2.4f
                val targetY = physics.y - fwd[1] * 1.0f + 0.75f
                val targetZ = physics.z - fwd[2] * 2.4f

                // The exponential form keeps the smoothing independent of frame rate. Example: dt
                // 0.016 gives lerp ≈ 0.161, and dt 0.05 gives ≈ 0.423; two half-length steps cover
                // the same distance as one full step.
                val lerp = 1f - kotlin.math.exp(-dt * 11f)
                chaseX += (targetX - chaseX) * lerp
                chaseY += (targetY - chaseY) * lerp
                chaseZ += (targetZ - chaseZ) * lerp

                camX = chaseX
                // Only the returned height is clamped to at least 0.45; chaseY keeps smoothing
                // unclamped.
                camY = chaseY.coerceAtLeast(0.45f)
                camZ = chaseZ

                // Looks at a point 3 units ahead of the drone in the horizontal plane and 0.25
                // above it; the vertical part of the forward vector is left out of the target.
                Matrix.setLookAtM(viewMatrix, 0,
                    camX, camY, camZ,
                    physics.x + fwd[0] * 3f, physics.y + 0.25f, physics.z + fwd[2] * 3f,
                    0f, 1f, 0f
                )
            }
            CameraMode.LOS -> {
                // A fixed observer position that always turns to face the drone.
                camX = 0f
                camY = 1.9f
                camZ = 10.5f
                Matrix.setLookAtM(viewMatrix, 0,
                    camX, camY, camZ,
                    physics.x, physics.y, physics.z,
                    0f, 1f, 0f
                )
            }
        }

        // The sky and world shaders both take this as uCamPos, so it includes the FPV shake.
        return floatArrayOf(camX, camY, camZ)
    }

    private fun drawSky(camPos: FloatArray) {
        // Mute Depth buffer writing for background backdrops
        GLES30.glDepthMask(false)

        skyShader.use()
        GLES30.glUniformMatrix4fv(skyShader.uniform("uInvViewProj"), 1, false, invViewProjMatrix, 0)
        GLES30.glUniform3fv(skyShader.uniform("uCamPos"), 1, camPos, 0)
        
        val a = physics.arena
        setColorUniform(skyShader, "uSkyTop", a.skyTop)
        setColorUniform(skyShader, "uSkyHorizon", a.skyHorizon)
        setColorUniform(skyShader, "uSunColor", a.sunColor)
        GLES30.glUniform3fv(skyShader.uniform("uSunDir"), 1, a.sunDir, 0)
        GLES30.glUniform1f(skyShader.uniform("uIsNight"), if (a.isNight) 1f else 0f)

        GLES30.glBindVertexArray(skyVao)
        // Six vertices make the two triangles built by initSkyQuad.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6)
        GLES30.glBindVertexArray(0)

        // Re-enable normal depth rendering
        GLES30.glDepthMask(true)
    }

    private fun drawWorld(camPos: FloatArray) {
        // An early return here also skips the gates and the drone.
        val arenaData = builtArena ?: return
        val a = physics.arena

        worldShader.use()
        GLES30.glUniform3fv(worldShader.uniform("uLightDir"), 1, a.sunDir, 0)
        setColorUniform(worldShader, "uLightColor", a.sunColor)
        setColorUniform(worldShader, "uSkyColor", a.skyHorizon)
        // Chooses one of two constant ground tints depending on whether the arena is a night
        // arena.
        setColorUniform(worldShader, "uGroundColor", if (a.isNight) 0xFF1A2238.toInt() else 0xFF556058.toInt())
        setColorUniform(worldShader, "uFogColor", a.fogColor)
        GLES30.glUniform1f(worldShader.uniform("uFogDensity"), a.fogDensity)
        GLES30.glUniform3fv(worldShader.uniform("uCamPos"), 1, camPos, 0)
        // Sampler unit 0 matches the GL_TEXTURE0 unit that the batches and gates bind to.
        GLES30.glUniform1i(worldShader.uniform("uTexture"), 0)

        // Render structural meshes
        Matrix.setIdentityM(modelMatrix, 0) // World coordinates
        // With an identity model matrix, MVP is simply viewProjMatrix; arena batches are already
        // in world coordinates.
        Matrix.multiplyMM(mvpMatrix, 0, viewProjMatrix, 0, modelMatrix, 0)
        
        GLES30.glUniformMatrix4fv(worldShader.uniform("uModel"), 1, false, modelMatrix, 0)
        GLES30.glUniformMatrix4fv(worldShader.uniform("uMVP"), 1, false, mvpMatrix, 0)

        for (batch in arenaData.batches) {
            // Untextured batches only set the flag and leave the previous texture bound; the
            // shader is told to ignore it.
            if (batch.texType != null) {
                GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures.get(batch.texType))
                GLES30.glUniform1f(worldShader.uniform("uUseTexture"), 1f)
            } else {
                GLES30.glUniform1f(worldShader.uniform("uUseTexture"), 0f)
            }

            GLES30.glUniform1f(worldShader.uniform("uEmissive"), batch.emissive)
            GLES30.glUniform1f(worldShader.uniform("uSpecPower"), batch.shininess)
            GLES30.glUniform1f(worldShader.uniform("uSpecIntensity"), batch.specular)
            batch.mesh.draw()
        }

        // Render checkpoint gates
        val nextGateIdx = physics.snapshot().nextGateIndex
        for ((idx, g) in a.gates.withIndex()) {
            Matrix.setIdentityM(modelMatrix, 0)
            Matrix.translateM(modelMatrix, 0, g.x, g.y, g.z)
            // rotateM multiplies on the right, so the gate is yawed about its own centre and then
            // placed at (g.x, g.y, g.z).
            Matrix.rotateM(modelMatrix, 0, ArenaBuilder.gateYawDegrees(g), 0f, 1f, 0f)
            Matrix.multiplyMM(mvpMatrix, 0, viewProjMatrix, 0, modelMatrix, 0)

            GLES30.glUniformMatrix4fv(worldShader.uniform("uModel"), 1, false, modelMatrix, 0)
            GLES30.glUniformMatrix4fv(worldShader.uniform("uMVP"), 1, false, mvpMatrix, 0)

            // Render gate frame
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures.get(TexType.GATE))
            GLES30.glUniform1f(worldShader.uniform("uUseTexture"), 1f)
            GLES30.glUniform1f(worldShader.uniform("uEmissive"), 0.08f)
            GLES30.glUniform1f(worldShader.uniform("uSpecPower"), 32f)
            GLES30.glUniform1f(worldShader.uniform("uSpecIntensity"), 0.25f)
            arenaData.gateFrameMesh.draw()

            // Render gate glow pane; the next target gate pulses
            val isTarget = (idx == nextGateIdx)
            // Example: the target's emissive value swings between 0.8 and 1.5 with a period of
            // 2π/8 ≈ 0.79 s, while other gates stay at 0.35.
            val pulse = if (isTarget) 1.15f + kotlin.math.sin(animTime * 8f) * 0.35f else 0.35f
            GLES30.glUniform1f(worldShader.uniform("uUseTexture"), 0f)
            GLES30.glUniform1f(worldShader.uniform("uEmissive"), pulse)
            
            // Set light pane color (cyan for target, muted blue-grey for others)
            setColorUniform(worldShader, "uLightColor", if (isTarget) 0xFF38F2D6.toInt() else 0xFF4B6B78.toInt())
            // uLightColor is set again right after this, so later gates and the drone are lit by
            // the sun color.
            arenaData.gateGlowMesh.draw()
            
            // Restore global sun lightColor
            setColorUniform(worldShader, "uLightColor", a.sunColor)
        }

        // Render the drone frame & props when not in FPV view
        if (physics.cameraMode != CameraMode.FPV) {
            // In FPV the camera sits inside the drone, so its mesh is not drawn.
            drawDrone()
        }
    }

    private fun drawDrone() {
        // Depends on drawWorld having already bound worldShader and set the light, fog and camera
        // uniforms.
        val dm = droneMesh ?: return

        // Build local drone coordinates matrix
        val rotMat = FloatArray(16)
        physics.writeRotationMatrix(rotMat)

        val tempTrans = FloatArray(16)
        Matrix.setIdentityM(tempTrans, 0)
        Matrix.translateM(tempTrans, 0, physics.x, physics.y, physics.z)
        // modelMatrix = translate · rotation, so the mesh is rotated about the drone's origin and
        // then moved to its position.
        Matrix.multiplyMM(modelMatrix, 0, tempTrans, 0, rotMat, 0)

        Matrix.multiplyMM(mvpMatrix, 0, viewProjMatrix, 0, modelMatrix, 0)

        GLES30.glUniform1f(worldShader.uniform("uUseTexture"), 0f)
        GLES30.glUniform1f(worldShader.uniform("uEmissive"), 0.05f)
        GLES30.glUniform1f(worldShader.uniform("uSpecPower"), 64f)
        GLES30.glUniform1f(worldShader.uniform("uSpecIntensity"), 0.65f)

        GLES30.glUniformMatrix4fv(worldShader.uniform("uModel"), 1, false, modelMatrix, 0)
        GLES30.glUniformMatrix4fv(worldShader.uniform("uMVP"), 1, false, mvpMatrix, 0)

        // Render frame body
        dm.bodyMesh.draw()

        // Render LEDs
        GLES30.glUniform1f(worldShader.uniform("uEmissive"), 1.1f)
        dm.ledMesh.draw()

        // Render rotating propellers
        GLES30.glUniform1f(worldShader.uniform("uEmissive"), 0.15f)
        // Each propeller's local transform is multiplied after modelMatrix, so it follows the
        // drone's pose.
        val propModel = FloatArray(16)
        for ((i, pos) in dm.propPositions.withIndex()) {
            Matrix.setIdentityM(propModel, 0)
            // Each propeller is lifted 0.03 on local Y above its stored position and spun about
            // its own vertical axis.
            Matrix.translateM(propModel, 0, pos[0], pos[1] + 0.03f, pos[2])
            
            // Even-indexed propellers spin one way and odd-indexed ones the other way, by the same
            // angle.
            val dir = if (i % 2 == 0) 1f else -1f
            Matrix.rotateM(propModel, 0, propAngle * dir, 0f, 1f, 0f)
            
            val combinedModel = FloatArray(16)
            Matrix.multiplyMM(combinedModel, 0, modelMatrix, 0, propModel, 0)
            Matrix.multiplyMM(mvpMatrix, 0, viewProjMatrix, 0, combinedModel, 0)
            
            GLES30.glUniformMatrix4fv(worldShader.uniform("uModel"), 1, false, combinedModel, 0)
            GLES30.glUniformMatrix4fv(worldShader.uniform("uMVP"), 1, false, mvpMatrix, 0)
            
            dm.propMesh.draw()
        }
    }

    private fun setColorUniform(shader: ShaderProgram, name: String, color: Int) {
        // Only RGB is uploaded and alpha is dropped; each 0–255 channel is divided by 255, so 255
        // becomes 1.0 and 128 becomes about 0.502.
        val r = Color.red(color) / 255f
        val g = Color.green(color) / 255f
        val b = Color.blue(color) / 255f
        GLES30.glUniform3f(shader.uniform(name), r, g, b)
    }

    private fun initSkyQuad() {
        // The two triangles cover clip space from −1 to 1, and both wind counterclockwise, which
        // is GL's default front face, so back-face culling keeps them.
        val vertices = floatArrayOf(
            -1f, -1f,
             1f, -1f,
             1f,  1f,
            -1f, -1f,
             1f,  1f,
            -1f,  1f
        )
        val vaos = IntArray(1)
        val vbos = IntArray(1)
        GLES30.glGenVertexArrays(1, vaos, 0)
        GLES30.glGenBuffers(1, vbos, 0)
        skyVao = vaos[0]
        
        val buf = java.nio.ByteBuffer.allocateDirect(vertices.size * 4)
            .order(java.nio.ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(vertices)
        // put advances the buffer position to the end, so it is reset to 0 before upload;
        // otherwise glBufferData would read from the end of the data.
        buf.position(0)

        GLES30.glBindVertexArray(skyVao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbos[0])
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.size * 4, buf, GLES30.GL_STATIC_DRAW)
        GLES30.glEnableVertexAttribArray(0)
        // Attribute 0 holds two floats per vertex with an 8-byte stride (2 × 4 bytes) and offset
        // 0.
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0)
        GLES30.glBindVertexArray(0)
    }
}
