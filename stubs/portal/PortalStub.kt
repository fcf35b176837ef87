package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the member portal (sign-in and billing service), not the real one: only what
 * MemberAuthManager sends and reads, on 127.0.0.1 at a free port. Sessions by cookie with a CSRF
 * token, users from users.json, referral discounts from referral_codes.json, the latest app from
 * version.json, and qris.png as a placeholder payment image. Billing always answers unpaid: no
 * path here makes a user pro or approves an activation.
 */
class PortalStub private constructor(private val dir: File) {

    private class Session(val csrf: String) {
        var user: JSONObject? = null
    }

    private val users = JSONArray(File(dir, "users.json").readText())
    private val referrals = JSONObject(File(dir, "referral_codes.json").readText())
    private val sessions = ConcurrentHashMap<String, Session>()
    /** Activation proofs received: user id to proof size in bytes. */
    val proofs = mutableListOf<Pair<Int, Int>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (status, body) = runCatching { route(ex) }
                .getOrElse { 400 to error("Permintaan tidak valid: ${it.message}") }
            val bytes = if (body is ByteArray) body else body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
    }

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        if (ex.requestURI.path == "/qris.png") return 200 to File(dir, "qris.png").readBytes()
        val s = session(ex)
        val action = query(ex)["action"]
        return when ("${ex.requestURI.path}?$action") {
            "/mabar/api.php?bootstrap" -> 200 to JSONObject().put("csrf", s.csrf).put("user", s.user?.let(::publicUser))
            "/mabar/api.php?login" -> login(ex, s)
            "/mabar/api.php?logout" -> post(ex, s) { s.user = null; 200 to JSONObject().put("ok", true) }
            "/mabar/api_mobile.php?member/activation_info" -> activationInfo(ex, s)
            "/mabar/api_mobile.php?member/submit_activation" -> submitActivation(ex, s)
            "/mabar/api_mobile.php?app/version" -> 200 to JSONObject(File(dir, "version.json").readText())
                .let { it.put("apk_url", baseUrl + it.getString("apk_url")) }
            else -> 404 to error("Tidak ditemukan")
        }
    }

    private fun login(ex: HttpExchange, s: Session) = post(ex, s) {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val email = body.optString("email")
        val password = body.optString("password")
        if (email.isBlank() || password.isEmpty()) return@post 400 to error("Email dan password wajib diisi")
        val user = (0 until users.length()).map { users.getJSONObject(it) }
            .firstOrNull { it.getString("email").equals(email, true) && it.getString("password") == password }
            ?: return@post 401 to error("Email atau password salah")
        s.user = user
        200 to JSONObject().put("user", publicUser(user))
    }

    private fun activationInfo(ex: HttpExchange, s: Session): Pair<Int, Any> {
        val code = query(ex)["code"].orEmpty().trim().uppercase()
        val percent = referrals.optInt(code, 0)
        val fee = 250_000.0
        val discount = fee * percent / 100
        return 200 to JSONObject()
            .put("is_renewal", s.user?.isNull("card_valid_until") == false)
            .put("original_fee", fee)
            .put("discount", discount)
            .put("payable", fee - discount)
            .put("applied_code", if (percent > 0) code else "")
            .put("is_referral", percent > 0)
            .put("code_message", when {
                code.isEmpty() -> ""
                percent > 0 -> "Kode $code dipakai: diskon $percent%"
                else -> "Kode $code tidak dikenal"
            })
            .put("qris_url", "$baseUrl/qris.png")
            .put("months", 12)
    }

    private fun submitActivation(ex: HttpExchange, s: Session): Pair<Int, Any> {
        val user = s.user ?: return 401 to error("Silakan login terlebih dahulu")
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val proof = runCatching { Base64.getDecoder().decode(body.optString("proof_base64")) }.getOrNull()
        if (proof == null || proof.isEmpty()) return 400 to error("Bukti transfer tidak valid")
        synchronized(proofs) { proofs += user.getInt("id") to proof.size }
        user.put("card_status", "pending")
        return 200 to JSONObject().put("message", "Bukti terkirim, menunggu verifikasi admin.")
    }

    /** A POST whose X-CSRF-Token matches the session's token. */
    private fun post(ex: HttpExchange, s: Session, handle: () -> Pair<Int, Any>): Pair<Int, Any> = when {
        ex.requestMethod != "POST" -> 405 to error("Metode tidak diizinkan")
        ex.requestHeaders.getFirst("X-CSRF-Token") != s.csrf -> 403 to error("Token CSRF tidak valid")
        else -> handle()
    }

    /** The session of the request's cookie, or a new one whose cookie the response sets. */
    private fun session(ex: HttpExchange): Session {
        val id = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")
        id?.let { sessions[it] }?.let { return it }
        val newId = UUID.randomUUID().toString()
        ex.responseHeaders.add("Set-Cookie", "$COOKIE=$newId; Path=/; HttpOnly")
        return Session(UUID.randomUUID().toString()).also { sessions[newId] = it }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** What the portal tells the app about a user: always the unpaid trial plan. */
    private fun publicUser(u: JSONObject) = JSONObject()
        .put("id", u.getInt("id"))
        .put("username", u.getString("username"))
        .put("role", "member")
        .put("plan", "trial")
        .put("is_pro", false)
        .put("card_status", u.getString("card_status"))
        .put("card_valid_until", u.opt("card_valid_until"))

    private fun error(message: String) = JSONObject().put("error", message)

    companion object {
        private const val COOKIE = "MABARSESS"

        /** Started once, from stubs/portal, with the app's portal setting pointed at it. */
        val shared: PortalStub by lazy {
            PortalStub(File("stubs/portal")).also { System.setProperty("mabar.portal", it.baseUrl) }
        }
    }
}
