/*
 * Groups arena meshes so dispose() frees every batch mesh and both gate meshes.
 */
package com.lanreria.mabarfpv.gl

data class BuiltArena(
    val batches: List<RenderBatch>,
    val gateFrameMesh: Mesh,
    val gateGlowMesh: Mesh
) {
    fun dispose() {
        batches.forEach { it.mesh.dispose() }
        gateFrameMesh.dispose()
        gateGlowMesh.dispose()
    }
}
