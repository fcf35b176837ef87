/*
 * Builds three meshes for a drone, with every dimension scaled by its size: a body with arms and
 * motors, an LED mesh and a single prop mesh. propPositions holds the four rotor hub offsets used
 * to place the arms and motors. The prop mesh is a cross of two blades centred at the origin.
 */
package com.lanreria.mabarfpv.gl

import com.lanreria.mabarfpv.model.DroneDef

class DroneMesh(droneDef: DroneDef) {
    val bodyMesh: Mesh
    val ledMesh: Mesh
    val propMesh: Mesh
    val propPositions: List<FloatArray>

    init {
        val s = droneDef.size
        val body = MeshBuilder().apply {
            addBox(0f, 0f, 0f, s * 0.22f, s * 0.05f, s * 0.32f, 0xFF1A2026.toInt())
            addBox(0f, s * 0.065f, s * 0.02f, s * 0.14f, s * 0.07f, s * 0.22f, 0xFF263238.toInt())
            addBox(0f, s * 0.05f, -s * 0.15f, s * 0.11f, s * 0.09f, s * 0.09f, 0xFF37474F.toInt())
        }
        val armDist = s * 0.22f
        propPositions = listOf(
            floatArrayOf(-armDist, s * 0.03f, -armDist),
            floatArrayOf(armDist, s * 0.03f, -armDist),
            floatArrayOf(-armDist, s * 0.03f, armDist),
            floatArrayOf(armDist, s * 0.03f, armDist)
        )
        // Each arm box is centred halfway to its hub and runs 1.45 × armDist along z; with size 1,
        // armDist is 0.22, so the arm is about 0.32 long.
        propPositions.forEach { p ->
            body.addBox(p[0] * 0.5f, 0f, p[2] * 0.5f, s * 0.04f, s * 0.025f, armDist * 1.45f, 0xFF212930.toInt())
            body.addCylinder(p[0], s * 0.01f, p[2], s * 0.042f, s * 0.042f, s * 0.04f, 10, 0xFF78909C.toInt())
            // Only the "whoop" id adds a wide, thin cylinder of radius 0.14 × size just below each
            // motor.
            if (droneDef.id == "whoop") {
                body.addCylinder(p[0], -s * 0.01f, p[2], s * 0.14f, s * 0.14f, s * 0.045f, 14, 0xFF455A64.toInt())
            }
        }
        bodyMesh = body.build()

        val led = MeshBuilder().apply {
            addBox(0f, s * 0.01f, s * 0.16f, s * 0.16f, s * 0.025f, s * 0.02f, droneDef.accentColor)
            addBox(0f, s * 0.05f, -s * 0.198f, s * 0.05f, s * 0.05f, s * 0.01f, 0xFF38F2D6.toInt())
        }
        ledMesh = led.build()

        val prop = MeshBuilder().apply {
            // With the "whoop" id the blades are 0.19 of size long instead of 0.24.
            val bladeLen = if (droneDef.id == "whoop") s * 0.19f else s * 0.24f
            addBox(0f, 0f, 0f, bladeLen, s * 0.008f, s * 0.028f, 0xFFE0F2F1.toInt())
            addBox(0f, 0f, 0f, s * 0.028f, s * 0.008f, bladeLen, 0xFFE0F2F1.toInt())
        }
        propMesh = prop.build()
    }

    /**
     * Deletes the GL objects of all three meshes, so it needs the context they were created in.
     */
    fun dispose() {
        bodyMesh.dispose()
        ledMesh.dispose()
        propMesh.dispose()
    }
}
