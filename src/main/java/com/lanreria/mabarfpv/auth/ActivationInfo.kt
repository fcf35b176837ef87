package com.lanreria.mabarfpv.auth

/** Info aktivasi member: biaya, diskon kode referral, dan QRIS pembayaran. */
data class ActivationInfo(
    val isRenewal: Boolean,
    val originalFee: Double,
    val discount: Double,
    val payable: Double,
    val appliedCode: String,
    val isReferral: Boolean,
    val codeMessage: String,
    val qrisUrl: String?,
    val months: Int,
)
