/*
 * Immutable arena description that bundles display text with sky, fog and sun settings and an
 * ordered list of gates.
 */
package com.lanreria.mabarfpv.model

data class ArenaDef(
    val id: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val difficulty: String,
    val skyTop: Int,
    val skyHorizon: Int,
    val fogColor: Int,
    val sunColor: Int,
    val sunDir: FloatArray,
    val fogDensity: Float,
    val isNight: Boolean,
    val gates: List<GateDef>,
)
