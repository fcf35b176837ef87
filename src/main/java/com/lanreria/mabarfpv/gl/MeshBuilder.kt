/*
 * Collects triangles as flat floats and hands them to Mesh on build(). Each helper turns an ARGB
 * int into r, g, b values from 0 to 1 and drops the alpha. It then emits whole triangles through
 * quad() or v(), 11 floats per vertex. Many shapes can share one builder and so become one draw
 * call.
 */
package com.lanreria.mabarfpv.gl

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class MeshBuilder {
    /**
     * Only v() appends to this list, so its size is always a multiple of 11.
     */
    private val data = ArrayList<Float>(8192)

    /**
     * Copies the data without clearing it, and needs a current GL context.
     */
    fun build(): Mesh = Mesh(data.toFloatArray())

    private fun v(x: Float, y: Float, z: Float, nx: Float, ny: Float, nz: Float, u: Float, vv: Float, r: Float, g: Float, b: Float) {
        data.add(x); data.add(y); data.add(z)
        data.add(nx); data.add(ny); data.add(nz)
        data.add(u); data.add(vv)
        data.add(r); data.add(g); data.add(b)
    }

    /**
     * Corners 0-1-2-3 become triangles 0-1-2 and 0-2-3, which share one flat normal. UVs run from
     * 0,0 at corner 0 to uMax,vMax at corner 2.
     */
    private fun quad(
        x0: Float, y0: Float, z0: Float,
        x1: Float, y1: Float, z1: Float,
        x2: Float, y2: Float, z2: Float,
        x3: Float, y3: Float, z3: Float,
        nx: Float, ny: Float, nz: Float,
        uMax: Float, vMax: Float,
        r: Float, g: Float, b: Float
    ) {
        v(x0, y0, z0, nx, ny, nz, 0f, 0f, r, g, b)
        v(x1, y1, z1, nx, ny, nz, uMax, 0f, r, g, b)
        v(x2, y2, z2, nx, ny, nz, uMax, vMax, r, g, b)
        v(x0, y0, z0, nx, ny, nz, 0f, 0f, r, g, b)
        v(x2, y2, z2, nx, ny, nz, uMax, vMax, r, g, b)
        v(x3, y3, z3, nx, ny, nz, 0f, vMax, r, g, b)
    }

    /**
     * Emits six faces, 36 vertices in all, each wound counter-clockwise when seen from outside. UV
     * extents are face size × uvScale, so a 2×1 front face gets UVs up to 2,1.
     */
    fun addBox(cx: Float, cy: Float, cz: Float, sx: Float, sy: Float, sz: Float, color: Int, uvScale: Float = 1f) {
        // For example, 0xFF1A2026 gives r = 0x1A / 255, about 0.10.
        val r = ((color shr 16) and 0xFF) / 255f
        val g = ((color shr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        val hx = sx * 0.5f; val hy = sy * 0.5f; val hz = sz * 0.5f

        // Front
        quad(cx - hx, cy - hy, cz + hz, cx + hx, cy - hy, cz + hz, cx + hx, cy + hy, cz + hz, cx - hx, cy + hy, cz + hz, 0f, 0f, 1f, sx * uvScale, sy * uvScale, r, g, b)
        // Back
        quad(cx + hx, cy - hy, cz - hz, cx - hx, cy - hy, cz - hz, cx - hx, cy + hy, cz - hz, cx + hx, cy + hy, cz - hz, 0f, 0f, -1f, sx * uvScale, sy * uvScale, r, g, b)
        // Right
        quad(cx + hx, cy - hy, cz + hz, cx + hx, cy - hy, cz - hz, cx + hx, cy + hy, cz - hz, cx + hx, cy + hy, cz + hz, 1f, 0f, 0f, sz * uvScale, sy * uvScale, r, g, b)
        // Left
        quad(cx - hx, cy - hy, cz - hz, cx - hx, cy - hy, cz + hz, cx - hx, cy + hy, cz + hz, cx - hx, cy + hy, cz - hz, -1f, 0f, 0f, sz * uvScale, sy * uvScale, r, g, b)
        // Top
        quad(cx - hx, cy + hy, cz + hz, cx + hx, cy + hy, cz + hz, cx + hx, cy + hy, cz - hz, cx - hx, cy + hy, cz - hz, 0f, 1f, 0f, sx * uvScale, sz * uvScale, r, g, b)
        // Bottom
        quad(cx - hx, cy - hy, cz - hz, cx + hx, cy - hy, cz - hz, cx + hx, cy - hy, cz + hz, cx - hx, cy - hy, cz + hz, 0f, -1f, 0f, sx * uvScale, sz * uvScale, r, g, b)
    }

    /**
     * Makes one quad facing +z in the z = cz plane, with no back face. V runs from 1 at the bottom
     * edge to 0 at the top, the reverse of quad().
     */
    fun addSignPanel(cx: Float, cy: Float, cz: Float, width: Float, height: Float, color: Int = 0xFFFFFFFF.toInt()) {
        val r = ((color shr 16) and 0xFF) / 255f
        val g = ((color shr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        val hx = width * 0.5f; val hy = height * 0.5f
        v(cx - hx, cy - hy, cz, 0f, 0f, 1f, 0f, 1f, r, g, b)
        v(cx + hx, cy - hy, cz, 0f, 0f, 1f, 1f, 1f, r, g, b)
        v(cx + hx, cy + hy, cz, 0f, 0f, 1f, 1f, 0f, r, g, b)
        v(cx - hx, cy - hy, cz, 0f, 0f, 1f, 0f, 1f, r, g, b)
        v(cx + hx, cy + hy, cz, 0f, 0f, 1f, 1f, 0f, r, g, b)
        v(cx - hx, cy + hy, cz, 0f, 0f, 1f, 0f, 0f, r, g, b)
    }

    /**
     * Makes one upward quad of side size, centred on the origin, whose UVs span 0 to uvRepeat.
     */
    fun addGroundPlane(size: Float, y: Float, color: Int, uvRepeat: Float = 40f) {
        val r = ((color shr 16) and 0xFF) / 255f
        val g = ((color shr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        val h = size * 0.5f
        quad(-h, y, h, h, y, h, h, y, -h, -h, y, -h, 0f, 1f, 0f, uvRepeat, uvRepeat, r, g, b)
    }

    /**
     * Builds segments side quads around a vertical axis that taper from rBottom to rTop, so a tiny
     * rTop makes a cone. The bottom is never capped.
     */
    fun addCylinder(cx: Float, yBottom: Float, cz: Float, rBottom: Float, rTop: Float, height: Float, segments: Int, color: Int) {
        val r = ((color shr 16) and 0xFF) / 255f
        val g = ((color shr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        val yTop = yBottom + height
        for (i in 0 until segments) {
            // Angles step by 2π / segments, so with 10 segments the first one spans 0 to about
            // 0.63 rad.
            val a0 = (i.toFloat() / segments) * 2.0f * PI.toFloat()
            val a1 = ((i + 1).toFloat() / segments) * 2.0f * PI.toFloat()
            val c0 = cos(a0); val s0 = sin(a0)
            val c1 = cos(a1); val s1 = sin(a1)
            // Each side has a single normal at its mid-angle, tilted upward by y = 0.15 and not
            // normalised.
            val nx = cos((a0 + a1) * 0.5f)
            val nz = sin((a0 + a1) * 0.5f)
            quad(cx + c0 * rBottom, yBottom, cz + s0 * rBottom, cx + c1 * rBottom, yBottom, cz + s1 * rBottom, cx + c1 * rTop, yTop, cz + s1 * rTop, cx + c0 * rTop, yTop, cz + s0 * rTop, nx, 0.15f, nz, 1f, 1f, r, g, b)
            // A top-cap triangle is added only when rTop exceeds 0.01, so cones get no cap.
            if (rTop > 0.01f) {
                v(cx, yTop, cz, 0f, 1f, 0f, 0.5f, 0.5f, r, g, b)
                v(cx + c1 * rTop, yTop, cz + s1 * rTop, 0f, 1f, 0f, 1f, 0f, r, g, b)
                v(cx + c0 * rTop, yTop, cz + s0 * rTop, 0f, 1f, 0f, 0f, 0f, r, g, b)
            }
        }
    }

    /**
     * Latitude runs from −π/2 at the bottom pole to π/2 at the top, and longitude runs a full
     * turn.
     */
    fun addSphere(cx: Float, cy: Float, cz: Float, rx: Float, ry: Float, rz: Float, rings: Int, sectors: Int, color: Int) {
        val r = ((color shr 16) and 0xFF) / 255f
        val g = ((color shr 8) and 0xFF) / 255f
        val b = (color and 0xFF) / 255f
        for (i in 0 until rings) {
            val phi0 = (i.toFloat() / rings) * PI.toFloat() - PI.toFloat() / 2f
            val phi1 = ((i + 1).toFloat() / rings) * PI.toFloat() - PI.toFloat() / 2f
            // These are coordinates on a unit sphere, reused as normals without correction for
            // unequal radii.
            val y0 = sin(phi0); val r0 = cos(phi0)
            val y1 = sin(phi1); val r1 = cos(phi1)
            for (j in 0 until sectors) {
                val th0 = (j.toFloat() / sectors) * 2.0f * PI.toFloat()
                val th1 = ((j + 1).toFloat() / sectors) * 2.0f * PI.toFloat()

                val x00 = r0 * cos(th0); val z00 = r0 * sin(th0)
                val x01 = r0 * cos(th1); val z01 = r0 * sin(th1)
                val x10 = r1 * cos(th0); val z10 = r1 * sin(th0)
                val x11 = r1 * cos(th1); val z11 = r1 * sin(th1)

                // Each cell gives two triangles with UVs from 0 to 1, and at the poles one of them
                // has zero area.
                v(cx + x00 * rx, cy + y0 * ry, cz + z00 * rz, x00, y0, z00, 0f, 0f, r, g, b)
                v(cx + x01 * rx, cy + y0 * ry, cz + z01 * rz, x01, y0, z01, 1f, 0f, r, g, b)
                v(cx + x11 * rx, cy + y1 * ry, cz + z11 * rz, x11, y1, z11, 1f, 1f, r, g, b)

                v(cx + x00 * rx, cy + y0 * ry, cz + z00 * rz, x00, y0, z00, 0f, 0f, r, g, b)
                v(cx + x11 * rx, cy + y1 * ry, cz + z11 * rz, x11, y1, z11, 1f, 1f, r, g, b)
                v(cx + x10 * rx, cy + y1 * ry, cz + z10 * rz, x10, y1, z10, 0f, 1f, r, g, b)
            }
        }
    }

    /**
     * Stands a brown trunk at y = 0 and tops it with three stacked cones when isPine is set, or
     * otherwise two overlapping ellipsoids; every size is multiplied by scale.
     */
    fun addTree(x: Float, z: Float, scale: Float = 1f, isPine: Boolean = false) {
        addCylinder(x, 0f, z, 0.35f * scale, 0.22f * scale, 2.8f * scale, 7, 0xFF5D4037.toInt())
        if (isPine) {
            addCylinder(x, 2.2f * scale, z, 1.9f * scale, 0.05f * scale, 3.2f * scale, 8, 0xFF235231.toInt())
            addCylinder(x, 4.0f * scale, z, 1.4f * scale, 0.05f * scale, 2.8f * scale, 8, 0xFF2C663D.toInt())
            addCylinder(x, 5.5f * scale, z, 0.9f * scale, 0.02f * scale, 2.2f * scale, 8, 0xFF397A4B.toInt())
        } else {
            addSphere(x, 3.8f * scale, z, 1.9f * scale, 1.7f * scale, 1.9f * scale, 6, 9, 0xFF2E6F3A.toInt())
            addSphere(x + 0.8f * scale, 4.3f * scale, z + 0.5f * scale, 1.3f * scale, 1.2f * scale, 1.3f * scale, 5, 8, 0xFF3B8747.toInt())
        }
    }
}
