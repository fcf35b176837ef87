package com.lanreria.mabarfpv.physics

/** Nilai input stick (throttle 0..1, yaw/pitch/roll). */
data class StickInput(
    var throttle01: Float = 0f,
    var yaw: Float = 0f,
    var pitch: Float = 0f,
    var roll: Float = 0f,
)
