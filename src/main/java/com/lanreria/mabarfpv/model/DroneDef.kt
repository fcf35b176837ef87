/*
 * Immutable drone description that pairs display text and an accent color with float handling
 * values such as thrust, drag and inertia.
 */
package com.lanreria.mabarfpv.model

data class DroneDef(
    val id: String,
    val title: String,
    val category: String,
    val spec: String,
    val description: String,
    val speed: Float,
    val thrust: Float,
    val agility: Float,
    val drag: Float,
    val inertia: Float,
    val response: Float,
    val size: Float,
    val accentColor: Int,
)
