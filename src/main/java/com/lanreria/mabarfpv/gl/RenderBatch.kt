package com.lanreria.mabarfpv.gl

/**
 * A render-ready mesh batch.
 * [texType] selects the texture to bind for this mesh; `null` means untextured.
 */
data class RenderBatch(
    val mesh: Mesh,
    val texType: TexType?,
    val emissive: Float = 0f,
    val specPower: Float = 32f,
    val specIntensity: Float = 0.25f
)
