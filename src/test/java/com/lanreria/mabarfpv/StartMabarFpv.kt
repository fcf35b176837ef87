package com.lanreria.mabarfpv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import java.io.File
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import portal.PortalStub

/**
 * The start: Robolectric hosts MainActivity (create, resume, visible) with the portal stand-in
 * behind it. Robolectric never gives a GLSurfaceView a surface, so this acts as the GL thread,
 * a frame about every 16 ms, prints the HUD once a second, and saves the screen to
 * target/mabarfpv-screen.png. A pilot arms and flies the touch sticks meanwhile.
 * Run with: mvn -B test -Dtest=StartMabarFpv (-Dmabar.seconds=N for a longer flight).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class StartMabarFpv {

    @Test
    fun start() {
        println("Portal stand-in at ${PortalStub.shared.baseUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val root = activity.window.decorView
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        activity.renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        activity.renderer.onSurfaceChanged(gl, root.width, root.height)

        // The pilot: ARM, then the left stick (Mode 2 throttle) up to climb, later eased back.
        (root.touchables.first { it is Button && it.text == "ARM" }).performClick()
        val stickX = 92f * root.resources.displayMetrics.density
        val stickY = root.height - stickX
        fun touch(action: Int, y: Float) = root.dispatchTouchEvent(
            MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, stickX, y, 0)
        )
        touch(MotionEvent.ACTION_DOWN, stickY - 30f * root.resources.displayMetrics.density)

        val seconds = System.getProperty("mabar.seconds", "6").toLong()
        val start = System.nanoTime()
        var printed = -1L
        while (System.nanoTime() - start < seconds * 1_000_000_000L) {
            activity.renderer.onDrawFrame(gl)
            looper.idle()
            val second = (System.nanoTime() - start) / 1_000_000_000L
            if (second != printed) {
                printed = second
                println("---- t=${second}s ----\n${activity.hud.text}")
                if (second == 1L) touch(MotionEvent.ACTION_MOVE, stickY + 28f * root.resources.displayMetrics.density)
            }
            Thread.sleep(16)
        }

        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        val file = File("target/mabarfpv-screen.png")
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
        activity.finish()
    }
}
