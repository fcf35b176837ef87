/*
 * Saves and loads RemoteConfig through a Robolectric SharedPreferences file named rc, where
 * rc_version stamps the saved layout: a missing or older stamp gives the RC AETR Mode 2 default,
 * and a fresh load writes 2.
 */
package com.lanreria.mabarfpv.physics

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("rc", Context.MODE_PRIVATE)

    @Test
    fun freshInstallGetsTheRcProfileStampedWithTheVersion() {
        assertEquals(RemoteConfig.rcAetrMode2Default(), RemoteConfig.load(prefs))
        assertEquals(2, prefs.getInt("rc_version", 0))
    }

    @Test
    fun savedConfigLoadsBack() {
        val custom = RemoteConfig.mode1Default().copy(rollInvert = true, deadzone = 0.12f, expo = 0.4f)
        custom.save(prefs)
        assertEquals(custom, RemoteConfig.load(prefs))
    }

    @Test
    fun olderSchemaIsResetToTheRcProfile() {
        RemoteConfig.gamepadMode2Default().save(prefs)
        // Marking the saved gamepad profile as version 1 makes load discard it.
        prefs.edit().putInt("rc_version", 1).apply()
        assertEquals(RemoteConfig.rcAetrMode2Default(), RemoteConfig.load(prefs))
    }

    @Test
    fun unknownModeNameAndAxisCodeFallBack() {
        RemoteConfig.mode1Default().save(prefs)
        // Only the mode name and the throttle axis code are overwritten; the unknown name falls
        // back to MODE_2 and code 99 to AXIS_X.
        prefs.edit().putString("rc_mode", "MODE_3").putInt("rc_thr_axis", 99).apply()
        val loaded = RemoteConfig.load(prefs)
        assertEquals(StickMode.MODE_2, loaded.stickMode)
        assertEquals(PhysicalAxis.AXIS_X, loaded.throttleAxis)
        assertEquals(PhysicalAxis.AXIS_Y, loaded.pitchAxis)
    }
}
