/*
 * Holds one immutable set of simulation tuning values (PID gains, rates, throttle shaping,
 * environment and model factors), with a default for every field. The companion exposes ready-made
 * presets, each built from those defaults with only some fields overridden, so any field a preset
 * omits keeps its default value.
 */
package com.lanreria.mabarfpv.physics

// Physics-sim parameter set, with named presets.
data class PhysicsParams(
    val name: String = "STANDARD",
    // PID
    val p: Float = 49f, val i: Float = 62f, val d: Float = 28f, val ff: Float = 90f,
    // Rates
    val centerRate: Float = 190f, val maxRate: Float = 760f, val rateExpo: Float = 0.38f,
    // Throttle
    val throttleMid: Float = 0.50f, val throttleExpo: Float = 0.10f, val throttleLimit: Float = 1.0f,
    // Environment
    val gravity: Float = 9.81f, val wind: Float = 0f, val windDirection: Float = 0f, val gust: Float = 0f,
    // Model
    val response: Float = 1.0f,
    val drag: Float = 1.0f
) {
    /**
     * Presets live on the companion, so one shared map serves every caller rather than each
     * instance.
     */
    companion object {
        /**
         * Keys are lowercase and lookup is case-sensitive, so PRESETS["RACING"] returns null while
         * PRESETS["racing"] returns the RACING set. That set still has throttleLimit 1.0 and drag
         * 1.0 from the defaults. mapOf keeps insertion order, so iteration runs standard through
         * beginner.
         */
        val PRESETS: Map<String, PhysicsParams> = mapOf(
            "standard" to PhysicsParams(name = "STANDARD"),
            "cinematic" to PhysicsParams(
                name = "CINEMATIC", p = 37f, i = 67f, d = 39f, ff = 52f,
                centerRate = 100f, maxRate = 470f, rateExpo = 0.55f,
                throttleExpo = 0.32f,
                response = 0.72f, drag = 1.18f
            ),
            "freestyle" to PhysicsParams(
                name = "FREESTYLE", p = 52f, i = 61f, d = 29f, ff = 105f,
                centerRate = 175f, maxRate = 1020f, rateExpo = 0.55f,
                throttleExpo = 0.2f, response = 1.15f
            ),
            "racing" to PhysicsParams(
                name = "RACING", p = 63f, i = 69f, d = 34f, ff = 121f,
                centerRate = 260f, maxRate = 790f, rateExpo = 0.16f,
                throttleExpo = 0.04f, response = 1.25f
            ),
            "beginner" to PhysicsParams(
                name = "BEGINNER", p = 42f, i = 67f, d = 37f, ff = 55f,
                centerRate = 98f, maxRate = 420f, rateExpo = 0.55f,
                throttleLimit = 0.78f, response = 0.82f, drag = 1.14f
            )
        )
    }
}
