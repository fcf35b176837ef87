/*
 * Holds which physical axis drives each of throttle, yaw, pitch and roll, plus per-axis invert
 * flags, deadzone and expo, and persists them in SharedPreferences. The companion offers three
 * preset profiles and a load that first checks a stored schema version: an older or missing
 * version discards stored values in favour of the RC AETR Mode 2 preset. Otherwise each field is
 * read back under the same keys that save writes.
 */
package com.lanreria.mabarfpv.physics

import android.content.SharedPreferences

/**
 * Konfigurasi kontrol remote.
 * Profil: Gamepad, atau RC AETR.
 */
data class RemoteConfig(
    val stickMode: StickMode = StickMode.MODE_2,
    val throttleAxis: PhysicalAxis = PhysicalAxis.AXIS_Z,
    val yawAxis: PhysicalAxis = PhysicalAxis.AXIS_RX,
    val pitchAxis: PhysicalAxis = PhysicalAxis.AXIS_Y,
    val rollAxis: PhysicalAxis = PhysicalAxis.AXIS_X,
    val throttleInvert: Boolean = false,
    val yawInvert: Boolean = false,
    val pitchInvert: Boolean = false,
    val rollInvert: Boolean = false,
    val deadzone: Float = 0.05f,
    val expo: Float = 0.2f,
) {
    /**
     * The gamepad and Mode 1 presets both set throttleInvert and pitchInvert; the RC AETR preset
     * leaves every invert false.
     */
    companion object {
        /** Versi skema default. Default lama yang belum diset user akan direset saat naik versi. */
        private const val RC_CONFIG_VERSION = 2

        /** Profil RC AETR Mode 2 — untuk remote A/E/T/R standar. */
        fun rcAetrMode2Default() = RemoteConfig(
            stickMode = StickMode.MODE_2,
            throttleAxis = PhysicalAxis.AXIS_Z,
            yawAxis = PhysicalAxis.AXIS_RX,
            pitchAxis = PhysicalAxis.AXIS_Y,
            rollAxis = PhysicalAxis.AXIS_X,
        )

        /** Profil gamepad Mode 2 — untuk gamepad umum. */
        fun gamepadMode2Default() = RemoteConfig(
            stickMode = StickMode.MODE_2,
            throttleAxis = PhysicalAxis.AXIS_Y,
            yawAxis = PhysicalAxis.AXIS_X,
            pitchAxis = PhysicalAxis.AXIS_RZ,
            rollAxis = PhysicalAxis.AXIS_Z,
            throttleInvert = true,
            pitchInvert = true,
        )

        /** Profil mode stick 1. */
        fun mode1Default() = RemoteConfig(
            stickMode = StickMode.MODE_1,
            throttleAxis = PhysicalAxis.AXIS_RZ,
            yawAxis = PhysicalAxis.AXIS_X,
            pitchAxis = PhysicalAxis.AXIS_Y,
            rollAxis = PhysicalAxis.AXIS_Z,
            throttleInvert = true,
            pitchInvert = true,
        )

        /**
         * Every read has a fallback, so a partially written or empty store still yields a complete
         * config.
         */
        fun load(prefs: SharedPreferences): RemoteConfig {
            // Saat versi skema naik, default lama akan direset
            // ke profil RC AETR Mode 2 dan disimpan dgn versi terkini.
            val version = prefs.getInt("rc_version", 1)
            // A missing key reads as 1, so a fresh install also takes this branch: 1 < 2, and the
            // RC AETR preset is returned.
            if (version < RC_CONFIG_VERSION) {
                val def = rcAetrMode2Default()
                // Saving writes rc_version 2, so the next load skips this branch and reads the
                // stored fields.
                def.save(prefs)
                return def
            }
            // getString is nullable in the Android API, hence the second fallback.
            val modeName = prefs.getString("rc_mode", StickMode.MODE_2.name) ?: StickMode.MODE_2.name
            // A stored name that matches no constant makes valueOf throw; runCatching turns that
            // into MODE_2.
            val mode = runCatching { StickMode.valueOf(modeName) }.getOrDefault(StickMode.MODE_2)
            return RemoteConfig(
                stickMode = mode,
                throttleAxis = PhysicalAxis.fromCode(prefs.getInt("rc_thr_axis", 11)),
                yawAxis = PhysicalAxis.fromCode(prefs.getInt("rc_yaw_axis", 12)),
                pitchAxis = PhysicalAxis.fromCode(prefs.getInt("rc_pit_axis", 1)),
                rollAxis = PhysicalAxis.fromCode(prefs.getInt("rc_rol_axis", 0)),
                throttleInvert = prefs.getBoolean("rc_thr_inv", false),
                yawInvert = prefs.getBoolean("rc_yaw_inv", false),
                pitchInvert = prefs.getBoolean("rc_pit_inv", false),
                rollInvert = prefs.getBoolean("rc_rol_inv", false),
                deadzone = prefs.getFloat("rc_deadzone", 0.05f),
                expo = prefs.getFloat("rc_expo", 0.2f),
            )
        }
    }

    /**
     * The keys here must match those in load exactly, or a saved value is ignored and its fallback
     * used.
     */
    fun save(prefs: SharedPreferences) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after this sees the new values.
        prefs.edit()
            .putInt("rc_version", RC_CONFIG_VERSION)
            .putString("rc_mode", stickMode.name)
            .putInt("rc_thr_axis", throttleAxis.axisCode)
            .putInt("rc_yaw_axis", yawAxis.axisCode)
            .putInt("rc_pit_axis", pitchAxis.axisCode)
            .putInt("rc_rol_axis", rollAxis.axisCode)
            .putBoolean("rc_thr_inv", throttleInvert)
            .putBoolean("rc_yaw_inv", yawInvert)
            .putBoolean("rc_pit_inv", pitchInvert)
            .putBoolean("rc_rol_inv", rollInvert)
            .putFloat("rc_deadzone", deadzone)
            .putFloat("rc_expo", expo)
            .apply()
    }
}
