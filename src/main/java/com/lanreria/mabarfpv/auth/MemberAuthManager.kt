/*
 * Keeps a member's web session and cached account state for the app by calling a PHP portal with
 * JSON over HttpURLConnection. Every API call goes through requestJson, which relies on the
 * process-wide CookieManager installed at construction to send the session cookie back on later
 * requests. Login and logout first GET the bootstrap action to obtain a CSRF token, then POST with
 * that token in a header. Each account change passes through saveToPrefs, which keeps the
 * in-memory current account and its SharedPreferences copy in step. Network failures come back as
 * a failed Result or a null return instead of an exception.
 */
package com.lanreria.mabarfpv.auth

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.CookieHandler
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Otentikasi member web. Session web disimpan oleh CookieManager default;
 * token CSRF diambil dari JSON bootstrap.
 * Status diverifikasi server setiap login/refresh — password tidak disimpan di sini
 * (hanya sesi cookie + metadata).
 */
class MemberAuthManager(private val prefs: SharedPreferences) {

    /** Cookie session web, dipasang sebagai CookieHandler default. */
    private val cookieManager = CookieManager().also { CookieHandler.setDefault(it) }

    /**
     * Restored from preferences on construction and changed only through saveToPrefs, so it
     * survives process restarts; on a fresh install it is a logged-out trial guest.
     */
    var current: MemberAccount = loadFromPrefs()
        private set

    /**
     * Keys that are missing fall back to the guest defaults, and the elvis fallbacks also cover a
     * stored null string, except cardValidUntil, which may stay null.
     */
    private fun loadFromPrefs(): MemberAccount = MemberAccount(
        loggedIn = prefs.getBoolean("dn_logged_in", false),
        id = prefs.getInt("dn_id", 0),
        username = prefs.getString("dn_username", "Tamu (Trial)") ?: "Tamu (Trial)",
        email = prefs.getString("dn_email", "") ?: "",
        role = prefs.getString("dn_role", "member") ?: "member",
        plan = prefs.getString("dn_plan", "trial") ?: "trial",
        isPro = prefs.getBoolean("dn_is_pro", false),
        cardStatus = prefs.getString("dn_card_status", "not_submitted") ?: "not_submitted",
        cardValidUntil = prefs.getString("dn_card_valid_until", null)
    )

    private fun saveToPrefs(acc: MemberAccount) {
        // The in-memory value changes at once, while apply() writes to disk asynchronously, so
        // current is accurate before the preferences file is.
        current = acc
        prefs.edit()
            .putBoolean("dn_logged_in", acc.loggedIn)
            .putInt("dn_id", acc.id)
            .putString("dn_username", acc.username)
            .putString("dn_email", acc.email)
            .putString("dn_role", acc.role)
            .putString("dn_plan", acc.plan)
            .putBoolean("dn_is_pro", acc.isPro)
            .putString("dn_card_status", acc.cardStatus)
            .putString("dn_card_valid_until", acc.cardValidUntil)
            .apply()
    }

    /** Login email+password. POST JSON ke api.php?action=login. */
    fun login(email: String, password: String): Result<MemberAccount> = runCatching {
        // If bootstrap has no csrf field, an empty string is still sent as the X-CSRF-Token
        // header, because csrf is non-null.
        val csrf = requestJson("GET", "$BASE_API?action=bootstrap", null, null)
            .optString("csrf", "")
        val body = JSONObject().apply {
            put("email", email.trim())
            put("password", password)
        }.toString()
        val resp = requestJson("POST", "$BASE_API?action=login", csrf, body)
        // A 2xx reply without a user object becomes a failed Result that carries the server's
        // error text, or "Login gagal" if there is none.
        val user = resp.optJSONObject("user")
            ?: error(resp.optString("error", "Login gagal"))
        // The stored email is the trimmed input, because parseUser does not read an email from the
        // server.
        val acc = parseUser(user, email.trim())
        saveToPrefs(acc)
        acc
    }

    /** Refresh status pro terkini dari server. */
    fun refreshStatus(): Result<MemberAccount> = runCatching {
        val b = requestJson("GET", "$BASE_API?action=bootstrap", null, null)
        val user = b.optJSONObject("user")
        // When bootstrap returns no user, the cached account is returned unchanged rather than
        // reset to the guest state.
        if (user != null) {
            val acc = parseUser(user, current.email)
            saveToPrefs(acc)
            acc
        } else {
            current
        }
    }

    fun logout() {
        // A failed server logout is ignored, so the cookies and the local account below are
        // cleared in every case.
        runCatching {
            val csrf = requestJson("GET", "$BASE_API?action=bootstrap", null, null)
                .optString("csrf", "")
            requestJson("POST", "$BASE_API?action=logout", csrf, "{}")
        }
        cookieManager.cookieStore.removeAll()
        // Replaces both current and the preferences with MemberAccount's default value.
        saveToPrefs(MemberAccount())
    }

    /** Member: info aktivasi (biaya, diskon kode referral, QRIS). */
    fun fetchActivationInfo(code: String = ""): Result<ActivationInfo> = runCatching {
        // The code is trimmed and URL-encoded, so an empty code sends code= with no value.
        val enc = URLEncoder.encode(code.trim(), "UTF-8")
        val j = requestJson(
            "GET",
            "$MOBILE_API?action=member/activation_info&code=$enc",
            null, null
        )
        // Absent fields take these defaults, for example a payable of 250000.0 over 12 months;
        // qris_url becomes null when it is missing or JSON null.
        ActivationInfo(
            isRenewal = j.optBoolean("is_renewal", false),
            originalFee = j.optDouble("original_fee", 250000.0),
            discount = j.optDouble("discount", 0.0),
            payable = j.optDouble("payable", 250000.0),
            appliedCode = j.optString("applied_code", ""),
            isReferral = j.optBoolean("is_referral", false),
            codeMessage = j.optString("code_message", ""),
            qrisUrl = if (j.isNull("qris_url")) null else j.optString("qris_url"),
            months = j.optInt("months", 12)
        )
    }

    /** Member: kirim bukti transfer (base64). */
    fun submitActivation(code: String, proofBase64: String): Result<String> = runCatching {
        val body = JSONObject().apply {
            put("code", code.trim())
            put("proof_base64", proofBase64)
        }.toString()
        // Unlike login and logout, this POST sends no CSRF token.
        val j = requestJson("POST", "$MOBILE_API?action=member/submit_activation", null, body)
        // Optimistic: status pending setelah pengajuan.
        saveToPrefs(current.copy(cardStatus = "pending"))
        j.optString("message", "Pengajuan aktivasi dikirim!")
    }

    /** Unduh bitmap dari URL; null jika gagal. */
    fun downloadBitmap(urlStr: String): Bitmap? = runCatching {
        // The response code is not checked; an error status makes inputStream throw, and
        // runCatching turns that into null, as it does for undecodable data.
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        conn.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    /** Cek versi APK terbaru dari mobile API; null jika tidak ada pembaruan atau gagal. */
    fun checkForUpdate(currentVersionCode: Int): AppUpdateInfo? = runCatching {
        val j = requestJson("GET", "$MOBILE_API?action=app/version", null, null)
        val serverCode = j.optInt("version_code", 0)
        // A missing version_code reads as 0, so it only beats a negative current code; with a
        // current code of 5, a server value of 6 yields update info and 5 yields null.
        if (serverCode > currentVersionCode) {
            AppUpdateInfo(
                versionCode = serverCode,
                versionName = j.optString("version_name", "Baru"),
                apkUrl = j.optString("apk_url", ""),
                changelog = j.optString("changelog", "Pembaruan tersedia.")
            )
        } else null
    }.getOrNull()

    /** Ubah objek user JSON dari server menjadi MemberAccount yang login. */
    private fun parseUser(u: JSONObject, email: String): MemberAccount {
        val id = u.optInt("id", 0)
        val username = u.optString("username", "Pilot")
        val role = u.optString("role", "member")
        val plan = u.optString("plan", "trial")
        val isPro = u.optBoolean("is_pro", false)
        val cardStatus = u.optString("card_status", "not_submitted")
        // isNull is true both for a missing key and for an explicit JSON null, so both map to
        // null.
        val cardValidUntil = if (u.isNull("card_valid_until")) null
        else u.optString("card_valid_until")
        return MemberAccount(
            loggedIn = true, id = id, username = username, email = email,
            role = role, plan = plan, isPro = isPro,
            cardStatus = cardStatus, cardValidUntil = cardValidUntil
        )
    }

    /** HTTP helper: GET/POST JSON, kirim X-CSRF-Token, cookie session otomatis. */
    private fun requestJson(method: String, urlStr: String, csrf: String?, jsonBody: String?): JSONObject {
        // The body is written inside apply, before responseCode is read, so every header must be
        // set before outputStream is opened.
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            csrf?.let { setRequestProperty("X-CSRF-Token", it) }
            if (jsonBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(jsonBody) }
            }
        }
        val code = conn.responseCode
        // Error statuses are read from errorStream, falling back to inputStream when it is null,
        // which then usually throws.
        val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        val raw = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        // A body that is not JSON becomes an error that names only the status code.
        val json = runCatching { JSONObject(raw) }
            .getOrElse { throw IllegalStateException("Respons server tidak valid ($code)") }
        // A JSON error body supplies its "error" field as the exception message, which callers
        // pass on in their failed Result.
        if (code !in 200..299) {
            throw IllegalStateException(json.optString("error", "Permintaan gagal ($code)"))
        }
        return json
    }

    companion object {
        /** Alamat portal member; properti JVM `mabar.portal` mengarahkannya ke server lain. */
        private val PORTAL = System.getProperty("mabar.portal", "https://mabar-portal.example")
        /**
         * Both endpoints are built once from PORTAL when the companion object is initialised.
         */
        private val BASE_API = "$PORTAL/mabar/api.php"
        private val MOBILE_API = "$PORTAL/mabar/api_mobile.php"
        val REGISTER_URL = "$PORTAL/register.php"
        val ACTIVATION_URL = "$PORTAL/activation.php"
    }
}
