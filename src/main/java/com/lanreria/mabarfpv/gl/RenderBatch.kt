package com.lanreria.mabarfpv.gl

/**
 * A render-ready mesh batch.
 * [texType] selects the texture to bind for this mesh; `null` means untextured.
 */
data class RenderBatch(
    val mesh: Mesh,
    val texType: TexType?,
    val emissive: Float = 0f,
    val shininess: Float = 32f,
    val specular: Float = 0.25f
)
