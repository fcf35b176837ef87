package com.lanreria.mabarfpv.auth

/** Versi APK terbaru yang ditawarkan server. */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val changelog: String,
)
