package com.lanreria.mabarfpv.physics

/** Mode stick. */
enum class StickMode(val label: String) {
    /** Kiri: Throttle/Yaw . Kanan: Pitch/Roll */
    MODE_2("MODE 2 (Kiri: Thr/Yaw | Kanan: Pitch/Roll)"),

    /** Kiri: Pitch/Yaw . Kanan: Throttle/Roll */
    MODE_1("MODE 1 (Kiri: Pitch/Yaw | Kanan: Thr/Roll)"),
}
