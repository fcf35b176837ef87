package com.lanreria.mabarfpv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.lanreria.mabarfpv.audio.FpvAudioEngine
import com.lanreria.mabarfpv.auth.AppUpdateInfo
import com.lanreria.mabarfpv.auth.MemberAuthManager
import com.lanreria.mabarfpv.gl.FpvGlRenderer
import com.lanreria.mabarfpv.model.ArenaDef
import com.lanreria.mabarfpv.model.MabarCatalog
import com.lanreria.mabarfpv.physics.CameraMode
import com.lanreria.mabarfpv.physics.FlightMode
import com.lanreria.mabarfpv.physics.FlightPhysicsEngine
import com.lanreria.mabarfpv.physics.PhysicalAxis
import com.lanreria.mabarfpv.physics.PhysicsParams
import com.lanreria.mabarfpv.physics.RemoteConfig
import com.lanreria.mabarfpv.physics.StickInput
import com.lanreria.mabarfpv.physics.TelemetrySnapshot
import com.lanreria.mabarfpv.ui.DualJoystickView
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The one screen: GL arena view, touch sticks, HUD and a row of buttons. It creates the flight
 * engine, renderer, audio, remote config and member account, and joins them.
 */
class MainActivity : Activity() {

    // Internal so the start launcher and the tests can act as the GL thread and the host.
    internal val physics = FlightPhysicsEngine()
    private lateinit var prefs: SharedPreferences
    private lateinit var auth: MemberAuthManager
    private lateinit var audio: FpvAudioEngine
    private lateinit var joystick: DualJoystickView
    internal lateinit var renderer: FpvGlRenderer
    private lateinit var glView: GLSurfaceView
    internal lateinit var hud: TextView
    private lateinit var bar: LinearLayout
    private lateinit var armButton: Button
    private var remote = RemoteConfig()
    /** Last gamepad / RC input; null while the touch sticks fly. */
    @Volatile private var gamepadStick: StickInput? = null
    /** Portal calls run here, one at a time, off the main thread. */
    private val io = Executors.newSingleThreadExecutor()
    private var activationCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("mabar_fpv", MODE_PRIVATE)
        auth = MemberAuthManager(prefs)

        val arena = MabarCatalog.findArena(prefs.getString("arena_id", "") ?: "")
        physics.selectArena(arena, bestTime(arena.id))
        physics.selectDrone(MabarCatalog.findDrone(prefs.getString("drone_id", "") ?: ""))
        // A re-arm after a crash must not launch at the old throttle.
        physics.onCrashed = { runOnUiThread { joystick.resetSticks() } }
        physics.onGatePassed = { _, _, finished ->
            if (finished) physics.snapshot().bestTimeMs?.let {
                prefs.edit().putLong(bestKey(physics.arena.id), it).apply()
            }
        }

        audio = FpvAudioEngine()
        joystick = DualJoystickView(this)
        // Touching the sticks hands control back from a gamepad.
        joystick.setOnTouchListener { _, _ -> gamepadStick = null; false }
        renderer = FpvGlRenderer(physics, audio, { gamepadStick ?: joystick.getStickInput() }) { s ->
            runOnUiThread { showTelemetry(s) }
        }
        applyRemote(RemoteConfig.load(prefs))
        glView = GLSurfaceView(this).apply {
            setEGLContextClientVersion(3)
            setRenderer(renderer)
        }

        hud = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 11f
            setTextColor(getColor(R.color.text_primary))
            setBackgroundColor(getColor(R.color.panel_dark))
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        bar = LinearLayout(this)
        armButton = button("ARM") { showArmed(physics.toggleArm()) }
        button("RESET") { physics.reset() }
        fun Button.showMode() {
            text = physics.flightMode.name
            setTextColor(getColor(if (physics.flightMode == FlightMode.ACRO) R.color.accent_amber else R.color.accent_cyan))
        }
        button("") {
            physics.flightMode = if (physics.flightMode == FlightMode.ANGLE) FlightMode.ACRO else FlightMode.ANGLE
            it.showMode()
        }.showMode()
        button("CAM ${physics.cameraMode}") {
            physics.cameraMode = CameraMode.entries[(physics.cameraMode.ordinal + 1) % CameraMode.entries.size]
            it.text = "CAM ${physics.cameraMode}"
        }
        button("TILT ${physics.cameraUptiltDeg.toInt()}°") {
            physics.cameraUptiltDeg = UPTILT_STEPS[(UPTILT_STEPS.indexOf(physics.cameraUptiltDeg) + 1) % UPTILT_STEPS.size]
            it.text = "TILT ${physics.cameraUptiltDeg.toInt()}°"
        }
        button(physics.params.name) {
            val presets = PhysicsParams.PRESETS.values.toList()
            physics.params = presets[(presets.indexOf(physics.params) + 1) % presets.size]
            it.text = physics.params.name
        }
        button("ARENA") {
            pick("Pilih Arena", MabarCatalog.arenas.map { a -> "${a.title} · ${a.difficulty}" }) { i ->
                selectArena(MabarCatalog.arenas[i])
            }
        }
        button("DRONE") {
            pick("Pilih Drone", MabarCatalog.drones.map { d -> "${d.title} · ${d.spec}" }) { i ->
                val drone = MabarCatalog.drones[i]
                physics.selectDrone(drone)
                renderer.requestDroneRebuild(drone)
                prefs.edit().putString("drone_id", drone.id).apply()
            }
        }
        button("REMOTE") {
            pick("Profil Remote", PROFILES.map { (name, c) -> describe(name, c) }) { i ->
                val c = PROFILES[i].second
                c.save(prefs)
                applyRemote(c)
            }
        }
        button("AKUN") { showAccount() }

        val root = FrameLayout(this)
        root.addView(glView)
        root.addView(joystick)
        root.addView(HorizontalScrollView(this).apply { addView(bar) }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))
        root.addView(hud, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { topMargin = dp(52) })
        setContentView(root)
        showTelemetry(physics.snapshot())

        if (auth.current.loggedIn) io.execute { auth.refreshStatus() }
        io.execute { auth.checkForUpdate(BuildConfig.VERSION_CODE)?.let { runOnUiThread { showUpdate(it) } } }
    }

    override fun onResume() {
        super.onResume()
        glView.onResume()
    }

    override fun onPause() {
        glView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        io.shutdown()
        audio.release()
        super.onDestroy()
    }

    /** Gamepad / RC: the four mapped axes, inverted, with deadzone and expo; throttle 0..1. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.action != MotionEvent.ACTION_MOVE) {
            return super.onGenericMotionEvent(event)
        }
        val c = remote
        fun axis(a: PhysicalAxis, invert: Boolean) = event.getAxisValue(a.axisCode) * if (invert) -1f else 1f
        gamepadStick = StickInput(
            throttle01 = ((axis(c.throttleAxis, c.throttleInvert) + 1f) * 0.5f).coerceIn(0f, 1f),
            yaw = joystick.applyCurve(axis(c.yawAxis, c.yawInvert)),
            pitch = joystick.applyCurve(axis(c.pitchAxis, c.pitchInvert)),
            roll = joystick.applyCurve(axis(c.rollAxis, c.rollInvert)),
        )
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != REQUEST_PROOF || resultCode != RESULT_OK || uri == null) return
        val code = activationCode
        portal({
            runCatching { contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
                .mapCatching { auth.submitActivation(code, Base64.encodeToString(it, Base64.NO_WRAP)).getOrThrow() }
        }) { it }
    }

    /** The prefs key of an arena's best race time, written on a finish and read on selection. */
    private fun bestKey(arenaId: String) = "best_ms_$arenaId"

    private fun bestTime(arenaId: String): Long? =
        if (prefs.contains(bestKey(arenaId))) prefs.getLong(bestKey(arenaId), 0L) else null

    private fun selectArena(arena: ArenaDef) {
        physics.selectArena(arena, bestTime(arena.id))
        renderer.requestArenaRebuild(arena)
        prefs.edit().putString("arena_id", arena.id).apply()
    }

    private fun applyRemote(c: RemoteConfig) {
        remote = c
        joystick.stickMode = c.stickMode
        joystick.deadzone = c.deadzone
        joystick.expo = c.expo
    }

    private fun describe(name: String, c: RemoteConfig): String {
        fun axis(channel: String, a: PhysicalAxis, invert: Boolean) =
            "\n  $channel: ${a.label}" + if (invert) " (invert)" else ""
        return "$name · ${c.stickMode.label}" + axis("Throttle", c.throttleAxis, c.throttleInvert) +
            axis("Yaw", c.yawAxis, c.yawInvert) + axis("Pitch", c.pitchAxis, c.pitchInvert) +
            axis("Roll", c.rollAxis, c.rollInvert)
    }

    private fun showTelemetry(s: TelemetrySnapshot) {
        hud.text = String.format(
            Locale.US,
            "%s · %s · CAM %s\nSPD %d km/h  ALT %.1f m  VS %+.1f m/s\nTHR %d%%  BAT %.2f V\n" +
                "LAP %d/%d  GATE %d/%d  %.0f m  %+.0f°\nTIME %s  BEST %s  SCORE %d\n" +
                "PITCH %+.0f°  ROLL %+.0f°  YAW %+.0f°",
            s.statusText, s.flightMode, s.cameraMode, s.speedKmh, s.altitudeM, s.verticalSpeedMs,
            s.throttlePct, s.voltage, s.lap, s.totalLaps, s.nextGateIndex + 1, s.totalGates,
            s.gateDistanceM, s.gateBearingDeg, raceTime(s.raceTimeMs), s.bestTimeMs?.let(::raceTime) ?: "--",
            s.score, s.pitchDeg, s.rollDeg, s.yawDeg
        )
        showArmed(s.armed)
    }

    private fun showArmed(armed: Boolean) =
        armButton.setBackgroundColor(getColor(if (armed) R.color.accent_red else R.color.panel_dark))

    private fun raceTime(ms: Long) = String.format(Locale.US, "%d:%05.2f", ms / 60_000, ms % 60_000 / 1000f)

    // ==================== Member portal ====================

    private fun showAccount() {
        val acc = auth.current
        if (!acc.loggedIn) {
            val email = EditText(this).apply {
                hint = "Email"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            val password = EditText(this).apply {
                hint = "Password"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            }
            AlertDialog.Builder(this)
                .setTitle("Login Member")
                .setView(column(email, password, link("Belum punya akun? Daftar", MemberAuthManager.REGISTER_URL)))
                .setPositiveButton("LOGIN") { _, _ ->
                    val e = email.text.toString()
                    val p = password.text.toString()
                    portal({ auth.login(e, p) }) { "Selamat datang, ${it.username}" }
                }
                .setNegativeButton("BATAL", null)
                .show()
        } else {
            AlertDialog.Builder(this)
                .setTitle(acc.username)
                .setMessage(
                    "Email: ${acc.email}\nPlan: ${acc.plan} · ${if (acc.isPro) "PRO" else "TRIAL"}\n" +
                        "Kartu member: ${acc.cardStatus}\nBerlaku s/d: ${acc.cardValidUntil ?: "-"}"
                )
                .setNeutralButton("REFRESH") { _, _ ->
                    portal({ auth.refreshStatus() }) { "Status: ${it.plan} · kartu ${it.cardStatus}" }
                }
                .setPositiveButton("AKTIVASI") { _, _ -> showActivation() }
                .setNegativeButton("LOGOUT") { _, _ -> portal({ Result.success(auth.logout()) }) { "Logout berhasil" } }
                .show()
        }
    }

    private fun showActivation() {
        val code = EditText(this).apply { hint = "Kode referral (opsional)"; setText(activationCode) }
        val info = TextView(this).apply { setTextColor(getColor(R.color.text_muted)) }
        val qris = ImageView(this)
        val check = Button(this).apply { text = "CEK" }
        val send = Button(this).apply { text = "KIRIM BUKTI" }
        check.setOnClickListener {
            val c = code.text.toString()
            io.execute {
                val result = auth.fetchActivationInfo(c)
                val bitmap = result.getOrNull()?.qrisUrl?.let { auth.downloadBitmap(it) }
                runOnUiThread {
                    info.text = result.fold({ a ->
                        String.format(
                            Locale.forLanguageTag("id-ID"),
                            "Biaya: Rp %,.0f\nDiskon: Rp %,.0f\nBayar: Rp %,.0f\n%s\nMasa aktif: %d bulan%s",
                            a.originalFee, a.discount, a.payable, a.codeMessage, a.months,
                            if (a.isRenewal) " (perpanjangan)" else ""
                        )
                    }) { it.message }
                    qris.setImageBitmap(bitmap)
                }
            }
        }
        send.setOnClickListener {
            activationCode = code.text.toString()
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PROOF)
        }
        AlertDialog.Builder(this)
            .setTitle("Aktivasi Member")
            .setView(ScrollView(this).apply {
                addView(column(code, check, info, qris, send, link("Panduan aktivasi", MemberAuthManager.ACTIVATION_URL)))
            })
            .setNegativeButton("TUTUP", null)
            .show()
    }

    private fun showUpdate(u: AppUpdateInfo) {
        if (isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle("Pembaruan ${u.versionName}")
            .setMessage(u.changelog)
            .setPositiveButton("UNDUH") { _, _ -> open(u.apkUrl) }
            .setNegativeButton("NANTI", null)
            .show()
    }

    /** Runs [call] off the main thread, then shows its message or its error on the UI thread. */
    private fun <T> portal(call: () -> Result<T>, message: (T) -> String) {
        io.execute {
            val result = call()
            runOnUiThread {
                Toast.makeText(this, result.fold(message) { it.message ?: "Gagal" }, Toast.LENGTH_LONG).show()
            }
        }
    }

    // ==================== View helpers ====================

    private fun button(label: String, onClick: (Button) -> Unit): Button = Button(this).apply {
        text = label
        textSize = 12f
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(12), 0, dp(12), 0)
        setTextColor(getColor(R.color.text_primary))
        setBackgroundColor(getColor(R.color.panel_dark))
        setOnClickListener { onClick(this) }
        bar.addView(this, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(4) })
    }

    private fun pick(title: String, items: List<String>, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { _, i -> onPick(i) }
            .show()
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(8))
        views.forEach { addView(it) }
    }

    private fun link(label: String, url: String) = TextView(this).apply {
        text = label
        setTextColor(getColor(R.color.accent_cyan))
        setPadding(0, dp(8), 0, dp(8))
        setOnClickListener { open(url) }
    }

    private fun open(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        const val REQUEST_PROOF = 41
        /** Camera uptilt steps in degrees; 24 is the engine's default. */
        val UPTILT_STEPS = listOf(0f, 12f, 24f, 36f, 48f)
        val PROFILES = listOf(
            "RC AETR Mode 2" to RemoteConfig.rcAetrMode2Default(),
            "Gamepad Mode 2" to RemoteConfig.gamepadMode2Default(),
            "Mode 1" to RemoteConfig.mode1Default(),
        )
    }
}
