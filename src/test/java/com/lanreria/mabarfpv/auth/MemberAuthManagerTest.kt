/*
 * Runs MemberAuthManager against the shared PortalStub, with a Robolectric SharedPreferences file
 * named auth as its store, and checks both the returned results and the keys written there.
 * Expected names, fees and messages are the stub's answers, built from its JSON files and its
 * fixed fee.
 */
package com.lanreria.mabarfpv.auth

import android.content.Context
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import portal.PortalStub

/** MemberAuthManager against the portal stand-in in stubs/portal. */
@RunWith(RobolectricTestRunner::class)
class MemberAuthManagerTest {

    /**
     * Touching shared first starts the stub and sets the mabar.portal property before the manager
     * below is built.
     */
    private val portal = PortalStub.shared
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE)
    private val auth = MemberAuthManager(prefs)

    @Test
    fun loginRefreshAndLogoutFollowThePrefs() {
        // The stub matches emails without trimming, so this padded login only succeeds if the
        // manager trims it, as the stored email shows.
        val acc = auth.login(" pilot@mabar.test ", "terbang-rendah").getOrThrow()
        assertEquals("pilot_sidoarjo", acc.username)
        assertEquals("pilot@mabar.test", acc.email)
        assertFalse(acc.isPro)
        assertTrue(prefs.getBoolean("dn_logged_in", false))
        assertEquals("pilot_sidoarjo", prefs.getString("dn_username", null))

        assertEquals(acc, auth.refreshStatus().getOrThrow())

        auth.logout()
        assertEquals(MemberAccount(), auth.current)
        assertFalse(prefs.getBoolean("dn_logged_in", true))
        // The portal ended the session as well.
        assertTrue(auth.submitActivation("", "aGFp").isFailure)
    }

    @Test
    fun badLoginsGiveThePortalsError() {
        assertEquals("Email atau password salah", auth.login("pilot@mabar.test", "salah").exceptionOrNull()?.message)
        assertEquals("Email dan password wajib diisi", auth.login(" ", "x").exceptionOrNull()?.message)
        assertFalse(auth.current.loggedIn)
    }

    @Test
    fun activationInfoWithAndWithoutAKnownCode() {
        val plain = auth.fetchActivationInfo().getOrThrow()
        assertEquals(250_000.0, plain.payable, 0.0)
        assertFalse(plain.isReferral)
        assertFalse(plain.isRenewal)

        // The stub's discount is fee × percent / 100, so 25000 off 250000 means 10 percent for
        // this code, leaving 225000.
        val coded = auth.fetchActivationInfo(" mabar10 ").getOrThrow()
        assertEquals(25_000.0, coded.discount, 0.0)
        assertEquals(225_000.0, coded.payable, 0.0)
        assertEquals("MABAR10", coded.appliedCode)
        assertEquals(12, coded.months)
        assertNotNull(auth.downloadBitmap(coded.qrisUrl!!))

        // The stub splits its query on &, so a message naming the whole code, uppercased, shows
        // the manager sends the code as one parameter.
        val unknown = auth.fetchActivationInfo("KODE ASAL&x=1").getOrThrow()
        assertEquals(250_000.0, unknown.payable, 0.0)
        assertEquals("Kode KODE ASAL&X=1 tidak dikenal", unknown.codeMessage)
    }

    @Test
    fun submittedProofLeavesTheCardPendingAndUnpaid() {
        auth.login("bandung@mabar.test", "lewat-gate-8").getOrThrow()
        // The stub reports a renewal when the user's card_valid_until is present and not null.
        assertTrue(auth.fetchActivationInfo().getOrThrow().isRenewal)
        // The stub's decoder throws on this text, which it answers with 400.
        assertTrue(auth.submitActivation("MABAR10", "not base64!").isFailure)

        val proof = Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3))
        assertTrue(auth.submitActivation("MABAR10", proof).isSuccess)
        val acc = auth.refreshStatus().getOrThrow()
        assertEquals("pending", acc.cardStatus)
        assertFalse(acc.isPro)
        // The three decoded bytes, recorded against user id 2.
        assertEquals(2 to 3, portal.proofs.last())
    }

    @Test
    fun updateIsOfferedOnlyForAGreaterVersionCode() {
        val update = auth.checkForUpdate(3)!!
        assertEquals(4, update.versionCode)
        assertEquals("2.3.0", update.versionName)
        assertEquals("${portal.baseUrl}/downloads/mabarfpv-2.3.0.apk", update.apkUrl)
        // Only a version code below the portal's 4 gets an update; an equal one gives null.
        assertNull(auth.checkForUpdate(4))
    }
}
