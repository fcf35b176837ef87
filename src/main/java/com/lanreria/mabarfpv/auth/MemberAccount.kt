package com.lanreria.mabarfpv.auth

/** Akun member portal. Default: tamu trial yang belum login. */
data class MemberAccount(
    val loggedIn: Boolean = false,
    val id: Int = 0,
    val username: String = "Tamu (Trial)",
    val email: String = "",
    val role: String = "member",
    val plan: String = "trial",
    val isPro: Boolean = false,
    val cardStatus: String = "not_submitted",
    val cardValidUntil: String? = null,
)
