package com.lanreria.mabarfpv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lanreria.mabarfpv.physics.CameraMode
import com.lanreria.mabarfpv.physics.FlightMode
import com.lanreria.mabarfpv.physics.StickMode
import com.lanreria.mabarfpv.ui.DualJoystickView
import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import portal.PortalStub

/** Each job through MainActivity as Robolectric starts it; the test acts as the GL thread. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    init {
        // The portal setting must point at the stand-in before the first MemberAuthManager.
        PortalStub.shared
    }

    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun start(): MainActivity = launch().get().apply {
        renderer.onSurfaceCreated(gl, object : EGLConfig() {})
        renderer.onSurfaceChanged(gl, 800, 480)
    }

    private fun MainActivity.frames(n: Int) = repeat(n) {
        Thread.sleep(20)
        renderer.onDrawFrame(gl)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun MainActivity.button(label: String) =
        window.decorView.all().filterIsInstance<Button>().first { it.text.toString() == label }

    private fun MainActivity.sticks() = window.decorView.all().filterIsInstance<DualJoystickView>().single()

    /** Puts a finger on the left pad, [up] of its radius above centre, and lifts it. */
    private fun MainActivity.leftStick(up: Float) {
        val d = resources.displayMetrics.density
        val sticks = sticks()
        val y = sticks.height - 92 * d - up * 58 * d
        sticks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 92 * d, y, 0))
        sticks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 92 * d, y, 0))
    }

    private fun MainActivity.hud(name: String) = Regex("$name (\\S+)").find(hud.text)!!.groupValues[1]

    private fun gamepad(vararg axes: Pair<Int, Float>): MotionEvent = MotionEvent.obtain(
        0, 0, MotionEvent.ACTION_MOVE, 1,
        arrayOf(MotionEvent.PointerProperties().apply { id = 0 }),
        arrayOf(MotionEvent.PointerCoords().apply { axes.forEach { (a, v) -> setAxisValue(a, v) } }),
        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0
    )

    /** The last shown dialog with [title], once the looper has delivered pending clicks. */
    private fun dialog(title: String): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { shadowOf(it).title.toString() == title }
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun armAndTouchThrottleClimbOnTheHud() {
        val a = start()
        assertEquals("0.3", a.hud("ALT"))
        a.button("ARM").performClick()
        assertEquals(a.getColor(R.color.accent_red), (a.button("ARM").background as ColorDrawable).color)
        a.leftStick(up = 0.6f)
        a.frames(40)
        assertTrue(a.hud.text.startsWith("ARMED / LIVE"))
        assertTrue(a.hud("ALT").toFloat() > 1.5f)
    }

    @Test
    fun gamepadFliesThroughTheRemoteMapping() {
        val a = start()
        a.button("ARM").performClick()
        // RC AETR Mode 2: throttle on AXIS_Z, pitch on AXIS_Y.
        assertTrue(a.dispatchGenericMotionEvent(gamepad(MotionEvent.AXIS_Z to 1f, MotionEvent.AXIS_Y to 0.8f)))
        a.frames(40)
        assertTrue(a.physics.y > 1.5f)
        assertTrue(a.physics.z < 3.5f)

        // Touching the sticks takes control back.
        a.leftStick(up = -1f)
        a.frames(20)
        assertTrue(a.physics.motor < 0.05f)
    }

    @Test
    fun arenaDroneAndProfileSurviveARestart() {
        val first = launch()
        val a = first.get()
        a.button("ARENA").performClick()
        shadowOf(dialog("Pilih Arena")).clickOnItem(4)
        a.button("DRONE").performClick()
        shadowOf(dialog("Pilih Drone")).clickOnItem(0)
        a.button("REMOTE").performClick()
        shadowOf(dialog("Profil Remote")).clickOnItem(2)
        assertEquals("monas", a.physics.arena.id)
        first.pause().stop().destroy()

        val b = start()
        assertEquals("monas", b.physics.arena.id)
        assertEquals("racer", b.physics.droneDef.id)
        assertEquals(StickMode.MODE_1, b.sticks().stickMode)
        // Mode 1 profile: throttle on AXIS_RZ, inverted.
        b.button("ARM").performClick()
        b.dispatchGenericMotionEvent(gamepad(MotionEvent.AXIS_RZ to -1f))
        b.frames(30)
        assertTrue(b.physics.y > 1.5f)
    }

    @Test
    fun finishedRaceKeepsItsBestTimeAcrossARestart() {
        val first = launch()
        val a = first.get().apply { renderer.onSurfaceCreated(gl, object : EGLConfig() {}) }
        a.button("ARM").performClick()
        repeat(3) {
            a.physics.arena.gates.forEach { g ->
                a.physics.x = g.x; a.physics.y = g.y; a.physics.z = g.z
                a.frames(1)
            }
        }
        a.frames(3)
        val best = a.hud("BEST")
        assertNotEquals("--", best)
        first.pause().stop().destroy()

        assertEquals(best, start().hud("BEST"))
    }

    @Test
    fun crashResetsTheTouchThrottleSoAReArmDoesNotLaunch() {
        val a = start()
        a.leftStick(up = 0.6f)
        a.button("ARM").performClick()
        a.frames(3)
        a.physics.y = 0.5f; a.physics.vy = -20f
        a.frames(2)
        assertTrue(a.hud.text.startsWith("CRASHED"))
        assertEquals(0f, a.sticks().getStickInput().throttle01)

        a.button("ARM").performClick()
        a.frames(20)
        assertEquals(0.35f, a.physics.y, 0.01f)
    }

    @Test
    fun modeCameraTiltAndPresetButtonsSetTheEngine() {
        val a = start()
        a.button("ANGLE").performClick()
        assertEquals(FlightMode.ACRO, a.physics.flightMode)
        assertEquals(a.getColor(R.color.accent_amber), a.button("ACRO").currentTextColor)
        a.button("CAM FPV").performClick()
        a.button("CAM CHASE").performClick()
        assertEquals(CameraMode.LOS, a.physics.cameraMode)
        a.button("TILT 24°").performClick()
        assertEquals(36f, a.physics.cameraUptiltDeg)
        a.button("STANDARD").performClick()
        assertEquals("CINEMATIC", a.physics.params.name)
        a.frames(3)
        assertTrue(a.hud.text.startsWith("STANDBY · ACRO · CAM LOS"))
    }

    @Test
    fun updateFromThePortalOpensADialogThatLinksTheApk() {
        val a = start()
        await("update dialog") { ShadowDialog.getShownDialogs().any { (it as? AlertDialog)?.let { d -> shadowOf(d).title.toString() } == "Pembaruan 2.3.0" } }
        dialog("Pembaruan 2.3.0").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${PortalStub.shared.baseUrl}/downloads/mabarfpv-2.3.0.apk", shadowOf(a).nextStartedActivity.dataString)
    }

    private fun MainActivity.logIn() {
        button("AKUN").performClick()
        val login = dialog("Login Member")
        val (email, password) = login.window!!.decorView.all().filterIsInstance<EditText>()
        email.setText("pilot@mabar.test")
        password.setText("terbang-rendah")
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("login") { ShadowToast.getTextOfLatestToast() == "Selamat datang, pilot_sidoarjo" }
    }

    @Test
    fun accountDialogLogsInRefreshesAndLogsOut() {
        val a = start()
        a.logIn()
        a.button("AKUN").performClick()
        val account = dialog("pilot_sidoarjo")
        assertTrue(shadowOf(account).message.contains("TRIAL"))
        account.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        await("refresh") { ShadowToast.getTextOfLatestToast().startsWith("Status: trial") }

        a.button("AKUN").performClick()
        dialog("pilot_sidoarjo").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        await("logout") { ShadowToast.getTextOfLatestToast() == "Logout berhasil" }
        a.button("AKUN").performClick()
        assertEquals("Login Member", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun activationChecksTheCodeShowsTheQrisAndSendsAProof() {
        val a = start()
        a.logIn()
        a.button("AKUN").performClick()
        dialog("pilot_sidoarjo").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val views = dialog("Aktivasi Member").window!!.decorView.all()
        views.filterIsInstance<EditText>().single().setText("pilotjatim")
        views.filterIsInstance<Button>().first { it.text == "CEK" }.performClick()
        await("activation info") { views.filterIsInstance<TextView>().any { it.text.startsWith("Biaya") } }
        val info = views.filterIsInstance<TextView>().first { it.text.startsWith("Biaya") }
        assertTrue(info.text.contains("Bayar: Rp 200.000"))
        assertTrue(info.text.contains("diskon 20%"))
        assertTrue(views.filterIsInstance<ImageView>().any { it.drawable is BitmapDrawable })

        views.filterIsInstance<Button>().first { it.text == "KIRIM BUKTI" }.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val proof = Uri.parse("content://galeri/bukti.png")
        shadowOf(a.contentResolver).registerInputStream(proof, ByteArrayInputStream(byteArrayOf(1, 2, 3, 4)))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(proof))
        await("proof sent") { ShadowToast.getTextOfLatestToast() == "Bukti terkirim, menunggu verifikasi admin." }
        assertEquals(1 to 4, PortalStub.shared.proofs.last())
    }
}
