/*
 * Builds the static 3D scenery for a race arena from its definition. build picks one layout
 * routine by arena id, or the urban layout for any other id. Each routine appends mesh batches,
 * each with its texture and lighting values, to one shared list. The same gate frame and glow
 * meshes are then built for every arena. All random placement comes from one Random seeded from
 * the arena id, so an id gives the same layout each time as long as the order of random draws
 * stays the same. gateYawDegrees turns a gate's dx/dz direction into a yaw angle.
 */
package com.lanreria.mabarfpv.gl

import com.lanreria.mabarfpv.model.ArenaDef
import com.lanreria.mabarfpv.model.GateDef
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object ArenaBuilder {
    /**
     * Returns the arena's scenery batches together with the gate frame and glow meshes. The gate
     * meshes do not depend on the arena, so every arena gets identical gates.
     */
    fun build(arena: ArenaDef): BuiltArena {
        val b = mutableListOf<RenderBatch>()
        // String.hashCode is deterministic, so a given id always seeds the same sequence. An
        // unknown id still uses the urban layout, but its own hash gives that layout different
        // buildings and trees.
        val rnd = kotlin.random.Random(arena.id.hashCode())
        // Each branch only appends to b. The list order is the order the routine adds its batches.
        when (arena.id) {
            "jombang" -> buildJombang(b, rnd)
            "sidoarjo" -> buildSidoarjo(b, rnd)
            "begonia" -> buildBegonia(b, rnd)
            "canyon" -> buildCanyon(b, rnd)
            "alpine" -> buildAlpine(b, rnd)
            "hangar" -> buildHangar(b, rnd)
            "bali" -> buildBali(b, rnd)
            "neon" -> buildNeonNight(b, rnd)
            "monas" -> buildMonas(b, rnd)
            "masjid99" -> buildMasjid99(b, rnd)
            else -> buildUrban(b, rnd)
        }

        val frames = MeshBuilder()
        val w = 4.6f
        val h = 3.6f
        // Tiang vertikal full height; bar atas-bawah full width (corner overlap = kokoh).
        frames.addBox(-w * 0.5f, 0f, 0f, 0.36f, h, 0.36f, 0xFF1F2A30.toInt())
        // The posts sit at x = ±2.3 with width 0.36, so their outer faces reach ±2.48. The bars
        // below are w + 0.36 = 4.96 wide, which is the same ±2.48, so the corners close flush.
        frames.addBox(w * 0.5f, 0f, 0f, 0.36f, h, 0.36f, 0xFF1F2A30.toInt())
        // The bars use white and pass an extra argument to addBox, while the dark posts do not.
        frames.addBox(0f, h * 0.5f, 0f, w + 0.36f, 0.42f, 0.38f, 0xFFFFFFFF.toInt(), 0.5f)
        frames.addBox(0f, -h * 0.5f, 0f, w + 0.36f, 0.34f, 0.38f, 0xFFFFFFFF.toInt(), 0.5f)

        // The glow outline is inset from the frame. gw = 4.22 and gh = 3.22 put its strips at x =
        // ±2.11 and y = ±1.61, inside the posts and bars. Its depth of 0.16 is thinner than the
        // 0.36–0.38 frame parts.
        val glow = MeshBuilder()
        val frontZ = 0.16f
        val gw = w - 0.38f
        val gh = h - 0.38f
        glow.addBox(0f, gh * 0.5f, 0f, gw, 0.14f, frontZ, 0xFFFFFFFF.toInt())
        glow.addBox(0f, -gh * 0.5f, 0f, gw, 0.14f, frontZ, 0xFFFFFFFF.toInt())
        glow.addBox(-gw * 0.5f, 0f, 0f, 0.14f, gh, frontZ, 0xFFFFFFFF.toInt())
        glow.addBox(gw * 0.5f, 0f, 0f, 0.14f, gh, frontZ, 0xFFFFFFFF.toInt())

        // Scenery batches come first, then the frame mesh, then the glow mesh, matching the
        // BuiltArena constructor order.
        return BuiltArena(b, frames.build(), glow.build())
    }

    private fun buildSidoarjo(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val grass = MeshBuilder()
        grass.addGroundPlane(950f, 0f, 0xFF4F7A42.toInt(), 90f)
        b.add(RenderBatch(grass.build(), TexType.GRASS, shininess = 12f, specular = 0.08f))
        val m = MeshBuilder()
        val monX = 0f
        val monZ = -42f
        val roadW = 220f
        val roadD = 16f
        val roadY = 0.06f
        // The road is 220 wide and 16 deep, centred 50 units in front of the monument at z = -42 +
        // 50 = 8.
        m.addBox(0f, roadY / 2f, monZ + 50f, roadW, roadY, roadD, 0xFF3E4348.toInt(), 0.15f)
        b.add(RenderBatch(m.build(), TexType.ASPHALT, shininess = 24f, specular = 0.18f))

        // Curb blocks in alternating dark/light colours
        val curbs = MeshBuilder()
        // This gives 73 blocks (i from -36 to 36) spaced 2.5 apart, spanning x = -90 to 90. Each
        // block is 2.48 wide, so neighbours leave a 0.02 gap.
        for (i in -36..36) {
            // In Kotlin, -1 % 2 is -1, not 1. Negative odd i therefore still fails the == 0 test
            // and gets the light colour, so the alternation holds on both sides of zero.
            val dash = if (i % 2 == 0) 0xFF1F2326.toInt() else 0xFFF2F4F6.toInt()
            curbs.addBox(i * 2.5f, 0.14f, -0.5f, 2.48f, 0.22f, 0.8f, dash)
        }
        b.add(RenderBatch(curbs.build(), null, shininess = 18f, specular = 0.15f))

        val med = MeshBuilder()
        med.addBox(0f, 0.08f, -14f, 140f, 0.16f, 26f, 0xFFD9DCE0.toInt(), 0.25f)
        med.addBox(monX, 0.45f, monZ, 34f, 0.9f, 26f, 0xFF9C8F8B.toInt(), 0.20f)
        med.addBox(monX, 1.10f, monZ, 24f, 0.70f, 18f, 0xFFB0A39E.toInt(), 0.20f)
        med.addBox(monX, 1.70f, monZ, 12f, 0.80f, 12f, 0xFFC5B9B4.toInt(), 0.20f)
        med.addBox(monX - 26f, 0.85f, monZ + 2f, 18f, 1.7f, 1.4f, 0xFF8C7D79.toInt(), 0.20f)
        med.addBox(monX + 26f, 0.85f, monZ + 2f, 18f, 1.7f, 1.4f, 0xFF8C7D79.toInt(), 0.20f)
        b.add(RenderBatch(med.build(), TexType.CONCRETE, shininess = 24f, specular = 0.18f))

        val stem = MeshBuilder()
        val stemH = 11.5f
        stem.addCylinder(monX, 2.1f, monZ, 3.2f, 3.0f, stemH, 12, 0xFFC9B4A4.toInt())
        stem.addBox(monX, 7.8f, monZ + 3.0f, 0.8f, 10.5f, 0.35f, 0xFF8F4536.toInt())
        stem.addBox(monX, 7.8f, monZ - 3.0f, 0.8f, 10.5f, 0.35f, 0xFF8F4536.toInt())
        stem.addSphere(monX, 14.8f, monZ, 3.6f, 3.2f, 3.6f, 8, 14, 0xFFEFECE6.toInt())
        b.add(RenderBatch(stem.build(), TexType.CONCRETE, shininess = 40f, specular = 0.32f))

        val fl = MeshBuilder()
        fl.addSphere(monX - 0.6f, 19.6f, monZ, 1.5f, 2.6f, 1.4f, 7, 10, 0xFF9C9082.toInt())
        fl.addSphere(monX + 0.7f, 20.6f, monZ + 0.3f, 1.3f, 2.4f, 1.2f, 7, 10, 0xFF7D7267.toInt())
        fl.addCylinder(monX, 21.8f, monZ, 0.5f, 0.15f, 2.5f, 8, 0xFFB0A394.toInt())
        b.add(RenderBatch(fl.build(), null, shininess = 96f, specular = 0.78f))

        val signW = 13.5f
        val posts = MeshBuilder()
        val signMesh = MeshBuilder()
        signMesh.addSignPanel(0f, 1.35f, -21.5f, signW, 2.8f)
        b.add(RenderBatch(signMesh.build(), TexType.SIDOARJO_SIGN, 0.55f, 24f, 0.2f))

        // posts was created before the sign but is filled here. Its batch is added only after this
        // loop.
        val lampSpacing = 5.2f
        val lampPostH = 2.0f
        val lamps = MeshBuilder()
        // This loop places four lamps per side, 8 in total. Moving outward, x steps 9.5, 14.7,
        // 19.9, 25.1 while z steps back -23, -26.5, -30, -33.5, giving two splayed rows. Each lamp
        // is a dark post plus a light-coloured box above it.
        listOf(-1f, 1f).forEach { side ->
            var i = 0
            while (i < 4) {
                val lx = side * (9.5f + i * lampSpacing)
                val lz = -23f - i * 3.5f
                posts.addBox(lx, lampPostH / 2f, lz, 0.38f, lampPostH, 0.38f, 0xFF23292E.toInt())
                lamps.addBox(lx, 3.4f, lz, 0.32f, 2.8f, 0.32f, 0xFFFFF8DC.toInt())
                i++
            }
        }
        b.add(RenderBatch(posts.build(), null))
        b.add(RenderBatch(lamps.build(), null, 1.25f))

        // The loop makes 44 attempts, not 44 trees. A sample is kept only if it passes the test.
        // For example, tx = 10, tz = -30 is rejected because |10| < 28 and -30 lies between -62
        // and 10. That rejection keeps the ground around the monument clear.
        val bm = MeshBuilder()
        var tries = 0
        while (tries < 44) {
            val tx = rnd.nextFloat() * 164f - 82f
            val tz = rnd.nextFloat() * 125f - 135f
            // The scale nextFloat is drawn only for accepted samples. Each rejection therefore
            // shifts every later draw, and changing this test reshuffles all trees after it.
            if (abs(tx) >= 28f || tz <= -62f || tz >= 10f) {
                bm.addTree(tx, tz, 1f + rnd.nextFloat() * 0.8f)
            }
            tries++
        }
        b.add(RenderBatch(bm.build(), null))
    }

    private fun buildBegonia(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val ground = MeshBuilder()
        ground.addGroundPlane(950f, 0f, 0xFF4F8C3D.toInt(), 90f)
        b.add(RenderBatch(ground.build(), TexType.GRASS, shininess = 12f, specular = 0.08f))

        val walk = MeshBuilder()
        walk.addBox(0f, 0.04f, -30f, 52f, 0.08f, 80f, 0xFFBEB7A9.toInt(), 0.45f)
        walk.addBox(0f, 0.045f, -110f, 110f, 0.09f, 8f, 0xFFC5BEB0.toInt(), 0.45f)
        b.add(RenderBatch(walk.build(), TexType.HEX_PAVING, shininess = 18f, specular = 0.14f))

        val flowers = MeshBuilder()
        // This places seven strips at fx = (i - 3) * 6.2, that is -18.6 to 18.6, in two rows at z
        // = -6 and z = -44. The two wide beds below flank the walk at x = ±34.
        for (i in 0 until 7) {
            val fx = (i - 3) * 6.2f
            flowers.addBox(fx, 0.28f, -6f, 3.6f, 0.48f, 16f, 0xFFFFFFFF.toInt(), 0.35f)
            flowers.addBox(fx, 0.28f, -44f, 4.2f, 0.48f, 22f, 0xFFFFFFFF.toInt(), 0.35f)
        }
        flowers.addBox(-34f, 0.30f, -65f, 14f, 0.52f, 36f, 0xFFFFFFFF.toInt(), 0.30f)
        flowers.addBox(34f, 0.30f, -65f, 14f, 0.52f, 36f, 0xFFFFFFFF.toInt(), 0.30f)
        b.add(RenderBatch(flowers.build(), TexType.FLOWER_RED, shininess = 10f, specular = 0.06f))

        val shrubs = MeshBuilder()
        // sx runs -22, -19, …, 20 in steps of 3. That is 15 positions, and 22 itself is never
        // reached. Each position gets one sphere in the row at z = -17.5 and one at z = -60.
        var sx = -22
        while (sx <= 22) {
            shrubs.addSphere(sx.toFloat(), 0.65f, -17.5f, 1.8f, 0.85f, 1.4f, 5, 8, 0xFFE6D024.toInt())
            shrubs.addSphere(sx.toFloat(), 0.65f, -60.0f, 1.8f, 0.85f, 1.4f, 5, 8, 0xFFE6D024.toInt())
            sx += 3
        }
        b.add(RenderBatch(shrubs.build(), null, shininess = 12f, specular = 0.08f))

        val signW = 16f
        val signH = 4f
        val signM = MeshBuilder()
        signM.addSignPanel(1.5f, 2.2f, -20.5f, signW, signH)
        b.add(RenderBatch(signM.build(), TexType.BEGONIA_SIGN, 0.08f, 24f, 0.18f))

        val statue = MeshBuilder()
        val fx = -8.2f
        val fz = -14.5f
        statue.addCylinder(fx - 0.15f, 0.30f, fz, 0.06f, 0.05f, 1.8f, 6, 0xFFD99AA5.toInt())
        statue.addCylinder(fx + 0.15f, 0.90f, fz, 0.06f, 0.05f, 1.2f, 6, 0xFFD99AA5.toInt())
        statue.addSphere(fx, 2.2f, fz, 0.75f, 0.55f, 1.05f, 7, 10, 0xFFFF78A5.toInt())
        statue.addCylinder(fx, 2.5f, fz + 0.65f, 0.18f, 0.14f, 1.35f, 8, 0xFFFF88B2.toInt())
        statue.addSphere(fx, 3.95f, fz + 0.72f, 0.24f, 0.22f, 0.32f, 6, 8, 0xFFFF78A5.toInt())
        statue.addCylinder(fx, 3.85f, fz + 1.02f, 0.12f, 0.03f, 0.32f, 6, 0xFF2B2B2B.toInt())
        val plinth = -17.5f
        statue.addBox(plinth, 1.3f, -19.5f, 0.9f, 1.1f, 2.0f, 0xFFF2F2F0.toInt())
        statue.addCylinder(plinth, 1.7f, -18.7f, 0.28f, 0.22f, 1.2f, 7, 0xFFF2F2F0.toInt())
        statue.addSphere(plinth, 2.9f, -18.4f, 0.26f, 0.28f, 0.45f, 6, 8, 0xFFF2F2F0.toInt())
        b.add(RenderBatch(statue.build(), null, shininess = 48f, specular = 0.45f))

        val gazebos = MeshBuilder()
        // This builds two gazebos at (24, -42) and (-24, -54). Each has four posts at ±2.2 offsets
        // plus a roof drawn as a 4-segment cylinder at y = 3.2.
        listOf(24f to -42f, -24f to -54f).forEach { (gx, gz) ->
            listOf(-2.2f, 2.2f).forEach { dx ->
                listOf(-2.2f, 2.2f).forEach { dz ->
                    gazebos.addCylinder(gx + dx, 0f, gz + dz, 0.18f, 0.16f, 3.2f, 6, 0xFF6D4C41.toInt())
                }
            }
            gazebos.addCylinder(gx, 3.2f, gz, 3.8f, 0.2f, 2.0f, 4, 0xFF8D5B4C.toInt())
        }
        b.add(RenderBatch(gazebos.build(), null, shininess = 18f, specular = 0.15f))

        // Sixteen hills sit at even angles around a ring. 6.283 is about 2π, so hi / 16 * 6.283
        // steps about 22.5° at a time. The radius is 165–200 around (0, -60) and each hill gets a
        // random height.
        val hills = MeshBuilder()
        var hi = 0
        while (hi < 16) {
            val a = hi / 16f * 6.283f
            val d = 165f + rnd.nextFloat() * 35f
            hills.addCylinder(cos(a) * d, -2f, sin(a) * d - 60f, 42f, 8f, 36f + rnd.nextFloat() * 24f, 7, 0xFF3E7044.toInt())
            hi++
        }
        b.add(RenderBatch(hills.build(), TexType.GRASS, shininess = 10f, specular = 0.06f))

        // There are 48 attempts over tx in [-85, 85) and tz in [-140, -10). Samples with |tx| < 26
        // and tz between -65 and 6 are dropped.
        val bm = MeshBuilder()
        var tries = 0
        while (tries < 48) {
            val tx = rnd.nextFloat() * 170f - 85f
            val tz = rnd.nextFloat() * 130f - 140f
            if (abs(tx) >= 26f || tz <= -65f || tz >= 6f) {
                // The last argument is true on attempts 0, 3, 6, and so on. Because it is computed
                // from the attempt count, rejected samples still use up their turn.
                bm.addTree(tx, tz, 1f + rnd.nextFloat() * 0.8f, tries % 3 == 0)
            }
            tries++
        }
        b.add(RenderBatch(bm.build(), null))
    }

    /**
     * Builds the Jombang scene. All surfaces except the ground share one HEX_PAVING batch,
     * including the round base and the two stacked boxes at z = -12.
     */
    private fun buildJombang(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val grass = MeshBuilder()
        grass.addGroundPlane(950f, 0f, 0xFF5D9B4E.toInt(), 90f)
        b.add(RenderBatch(grass.build(), TexType.GRASS, shininess = 12f, specular = 0.08f))

        val plaza = MeshBuilder()
        // The main plaza is 64 × 36. The boxes after it form a back path at z = -124 and two side
        // paths at x = ±56, each 116 long, which frame the tree area.
        plaza.addBox(0f, 0.05f, -4f, 64f, 0.1f, 36f, 0xFFE5E1D8.toInt(), 0.45f)
        plaza.addBox(0f, 0.04f, -124f, 118f, 0.08f, 10f, 0xFFDCD8CE.toInt(), 0.45f)
        plaza.addBox(-56f, 0.04f, -68f, 10f, 0.08f, 116f, 0xFFDCD8CE.toInt(), 0.45f)
        plaza.addBox(56f, 0.04f, -68f, 10f, 0.08f, 116f, 0xFFDCD8CE.toInt(), 0.45f)

        plaza.addCylinder(0f, 0.08f, -12f, 4.4f, 4.3f, 0.35f, 10, 0xFF6B7278.toInt())
        plaza.addBox(0f, 0.9f, -12f, 2.2f, 1.3f, 1.4f, 0xFF7D848A.toInt(), 0.25f)
        plaza.addBox(0f, 2.35f, -12f, 1.7f, 1.8f, 0.45f, 0xFF93999E.toInt(), 0.25f)
        b.add(RenderBatch(plaza.build(), TexType.HEX_PAVING, shininess = 24f, specular = 0.18f))

        val leftSignX = -11.5f
        val rightSignX = 11.5f
        val signW = 12.8f
        val signH = 3.2f
        val signY = 1.65f
        val backZ = -15.5f

        val hs = MeshBuilder()
        hs.addBox(leftSignX, signY, backZ, 13f, 3.3f, 0.7f, 0xFF454B50.toInt(), 0.2f)
        hs.addBox(rightSignX, signY, backZ, 13f, 3.3f, 0.7f, 0xFF454B50.toInt(), 0.2f)
        b.add(RenderBatch(hs.build(), TexType.STONE, shininess = 28f, specular = 0.22f))

        val leftM = MeshBuilder()
        // Each panel is at z = -15.13. The 0.7-deep backing box is centred at -15.5, so its half
        // depth reaches -15.15, and the panel sits 0.02 forward of it.
        leftM.addSignPanel(leftSignX, signY, -15.13f, signW, signH)
        b.add(RenderBatch(leftM.build(), TexType.JOMBANG_LEFT, 0.08f, 36f, 0.28f))
        val rightM = MeshBuilder()
        rightM.addSignPanel(rightSignX, signY, -15.13f, signW, signH)
        b.add(RenderBatch(rightM.build(), TexType.JOMBANG_RIGHT, 0.08f, 36f, 0.28f))

        val shr = MeshBuilder()
        // The two rows use x = -17 to -5 and 5 to 17 in steps of 2, seven shrubs each. That leaves
        // |x| < 5 open in front of the centre piece.
        var ox = -17
        while (ox <= -5) { shr.addSphere(ox.toFloat(), 0.35f, -14.7f, 0.7f, 0.45f, 0.6f, 4, 6, 0xFFD4C93B.toInt()); ox += 2 }
        ox = 5
        while (ox <= 17) { shr.addSphere(ox.toFloat(), 0.35f, -14.7f, 0.7f, 0.45f, 0.6f, 4, 6, 0xFFD4C93B.toInt()); ox += 2 }
        shr.addSphere(-2f, 0.9f, -12f, 0.9f, 1.0f, 0.9f, 5, 7, 0xFF3E8E41.toInt())
        shr.addSphere(2f, 0.9f, -12f, 0.9f, 1.0f, 0.9f, 5, 7, 0xFF4CAF50.toInt())
        b.add(RenderBatch(shr.build(), null, shininess = 12f, specular = 0.08f))

        // The mosque block sits at z = -158. Its cylinder at x = 22 is 34 tall, and the yellow
        // sphere in the dome batch sits at y = 34.5 on top of it.
        val masjidZ = -158f
        val masjid = MeshBuilder()
        masjid.addBox(-2f, 5.5f, masjidZ, 36f, 11f, 28f, 0xFFF5F3EC.toInt(), 0.15f)
        masjid.addCylinder(22f, 0f, masjidZ + 6f, 1.9f, 1.3f, 34f, 12, 0xFFF7F4ED.toInt())
        b.add(RenderBatch(masjid.build(), TexType.CONCRETE, shininess = 32f, specular = 0.25f))

        val dome = MeshBuilder()
        dome.addSphere(-2f, 13.5f, masjidZ, 9.5f, 7.5f, 9.5f, 8, 14, 0xFF1F7A4C.toInt())
        dome.addSphere(22f, 34.5f, masjidZ + 6f, 2.1f, 2.6f, 2.1f, 6, 10, 0xFFFFCA28.toInt())
        b.add(RenderBatch(dome.build(), null, 0.08f, 64f, 0.55f))

        // There are 44 attempts over tx in [-85, 85) and tz in [-150, -20). A sample is kept if
        // |tx| ≥ 42, tz ≤ -110, or tz ≥ -22. For example, (20, -60) is rejected, which keeps the
        // middle of the park open.
        val bm = MeshBuilder()
        var tries = 0
        while (tries < 44) {
            val tx = rnd.nextFloat() * 170f - 85f
            val tz = rnd.nextFloat() * 130f - 150f
            if (abs(tx) >= 42f || tz <= -110f || tz >= -22f) {
                bm.addTree(tx, tz, 0.95f + rnd.nextFloat() * 0.7f)
            }
            tries++
        }
        b.add(RenderBatch(bm.build(), null))
    }

    /**
     * Builds the fallback layout used for "urban" and any unmatched id. It has three road strips,
     * a ring of buildings and scattered trees.
     */
    private fun buildUrban(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val ground = MeshBuilder()
        ground.addGroundPlane(900f, 0f, 0xFF7CA36D.toInt(), 85f)
        b.add(RenderBatch(ground.build(), TexType.GRASS, shininess = 12f, specular = 0.08f))
        val r = MeshBuilder()
        r.addBox(0f, 0.03f, -20f, 12f, 0.06f, 260f, 0xFFCFD6DC.toInt(), 0.12f)
        r.addBox(20f, 0.035f, -15f, 220f, 0.06f, 11f, 0xFFCFD6DC.toInt(), 0.12f)
        r.addBox(48f, 0.032f, -15f, 10f, 0.06f, 180f, 0xFFCFD6DC.toInt(), 0.12f)
        b.add(RenderBatch(r.build(), TexType.ASPHALT, shininess = 24f, specular = 0.18f))

        val bldgs = MeshBuilder()
        val cols = intArrayOf(0xFF90A4AE.toInt(), 0xFF78909C.toInt(), 0xFFB0BEC5.toInt(), 0xFF607D8B.toInt())
        var i = 0
        // This places 36 buildings at even angles on a ring of random radius 68–143 around (18,
        // -14). Each has random footprint and height, and the colour cycles through the four in
        // cols by index.
        while (i < 36) {
            val a = i / 36f * 6.283f
            val rad = 68f + rnd.nextFloat() * 75f
            val bx = cos(a) * rad + 18f
            val bz = sin(a) * rad - 14f
            val w = 10f + rnd.nextFloat() * 12f
            val d = 10f + rnd.nextFloat() * 12f
            val h = 16f + rnd.nextFloat() * 44f
            bldgs.addBox(bx, h / 2f, bz, w, h, d, cols[i % cols.size], 0.09f)
            i++
        }
        b.add(RenderBatch(bldgs.build(), TexType.BUILDING, shininess = 64f, specular = 0.55f))

        val bm = MeshBuilder()
        var tries = 0
        // Samples cover tx in [-80, 110) and tz in [-90, 60). Both tests must pass. |tx| ≥ 10
        // keeps trees off the x = 0 road, and |tz + 15| ≥ 10 keeps them off the cross road at z =
        // -15. For example, (30, -20) is rejected since |-20 + 15| = 5.
        while (tries < 45) {
            val tx = rnd.nextFloat() * 190f - 80f
            val tz = rnd.nextFloat() * 150f - 90f
            if (abs(tx) >= 10f && abs(tz + 15f) >= 10f) bm.addTree(tx, tz, 0.9f + rnd.nextFloat() * 0.7f)
            tries++
        }
        b.add(RenderBatch(bm.build(), null, shininess = 16f, specular = 0.1f))
    }

    /**
     * Builds the Monas scene. Everything is centred on pcz = -76: the stepped base, the 4-segment
     * shaft, the flame, the ring of tall blocks and the ring of trees.
     */
    private fun buildMonas(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val grass = MeshBuilder()
        grass.addGroundPlane(950f, 0f, 0xFF70A85B.toInt(), 90f)
        b.add(RenderBatch(grass.build(), TexType.GRASS, shininess = 10f, specular = 0.08f))
        val park = MeshBuilder()
        val pcz = -76f
        park.addBox(0f, 0.08f, pcz, 110f, 0.16f, 110f, 0xFFD9D3C4.toInt(), 0.15f)
        park.addBox(0f, 0.60f, pcz, 34f, 1.2f, 34f, 0xFFE6E0D2.toInt(), 0.20f)
        park.addBox(0f, 2.20f, pcz, 22f, 3.2f, 22f, 0xFFEDE7DA.toInt(), 0.20f)
        // The shaft starts at y = 3.8 and is 44 tall, so it ends at 47.8. The cap box at 48.8 and
        // the flame at flameY 49.7 stack above it. Changing shaftHeight means moving those y
        // values too.
        val shaftHeight = 44f
        park.addCylinder(0f, 3.8f, pcz, 4.2f, 2.1f, shaftHeight, 4, 0xFFF3EFE6.toInt())
        park.addBox(0f, 48.8f, pcz, 7.6f, 1.8f, 7.6f, 0xFFEAE5D9.toInt(), 0.2f)
        b.add(RenderBatch(park.build(), TexType.CONCRETE, shininess = 36f, specular = 0.3f))

        val flame = MeshBuilder()
        val flameY = 49.7f
        flame.addCylinder(0f, flameY, pcz, 1.2f, 0.2f, 6.2f, 10, 0xFFFFD54F.toInt())
        flame.addSphere(0f, 52f, pcz, 1.5f, 2.4f, 1.5f, 6, 10, 0xFFFFCA28.toInt())
        // The flame is its own batch so it can carry its own lighting values, separate from the
        // concrete.
        b.add(RenderBatch(flame.build(), null, 0.35f, 96f, 0.9f))

        val pond = MeshBuilder()
        pond.addBox(0f, 0.170f, -28f, 18f, 0.05f, 32f, 0xFF4FB3E8.toInt(), 0.2f)
        b.add(RenderBatch(pond.build(), TexType.WATER, shininess = 128f, specular = 0.85f))

        val blocks = MeshBuilder()
        var i = 0
        // This places 28 uniform 16 × 16 blocks on a ring of radius 135–180 around the park
        // centre, each with a random height of 56–106.
        while (i < 28) {
            val a = i / 28f * 6.283f
            val rad = 135f + rnd.nextFloat() * 45f
            val bx = cos(a) * rad
            val bz = sin(a) * rad + pcz
            val d = 16f
            val h = 56f + rnd.nextFloat() * 50f
            blocks.addBox(bx, h / 2f, bz, d, h, d, 0xFF78909C.toInt(), 0.08f)
            i++
        }
        b.add(RenderBatch(blocks.build(), TexType.BUILDING, shininess = 64f, specular = 0.5f))

        val bm = MeshBuilder()
        var tries = 0
        // Every attempt places a tree, so there are exactly 40. They are evenly spaced by angle on
        // a radius of 68–94 around pcz, all at scale 1.1.
        while (tries < 40) {
            val a = tries / 40f * 6.283f
            val rad = 68f + rnd.nextFloat() * 26f
            bm.addTree(cos(a) * rad, sin(a) * rad + pcz, 1.1f)
            tries++
        }
        b.add(RenderBatch(bm.build(), null))
    }

    /**
     * Builds the Masjid 99 scene around suraZ = -84: ground and sea, a round lawn, a raised plaza
     * with front steps, three rings of domed towers, a gate with an arch, and a row of city blocks
     * to the north. The terracotta, whiteTrim and domes builders collect parts from every tower()
     * call, so each material ends up as one batch.
     */
    private fun buildMasjid99(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val suraZ = -84f

        val garden = MeshBuilder()
        garden.addGroundPlane(950f, 0f, 0xFFB8B3A8.toInt(), 65f)
        b.add(RenderBatch(garden.build(), TexType.CONCRETE, shininess = 18f, specular = 0.14f))

        val sea = MeshBuilder()
        sea.addBox(0f, -0.18f, -245f, 950f, 0.10f, 210f, 0xFF286C8C.toInt(), 0.05f)
        sea.addBox(-240f, -0.18f, -95f, 240f, 0.10f, 240f, 0xFF286C8C.toInt(), 0.05f)
        b.add(RenderBatch(sea.build(), TexType.WATER, shininess = 128f, specular = 0.85f))

        val grass = MeshBuilder()
        // Two flat discs make a terracotta border of radius 56 with a green lawn of radius 48 on
        // top. The lawn sits slightly higher (0.07 vs 0.03) so it shows above the border.
        grass.addCylinder(0f, 0.03f, suraZ, 56f, 56f, 0.06f, 28, 0xFF9C4734.toInt())
        grass.addCylinder(0f, 0.07f, suraZ, 48f, 48f, 0.08f, 28, 0xFF538238.toInt())
        b.add(RenderBatch(grass.build(), null, shininess = 12f, specular = 0.08f))

        val plaza = MeshBuilder()
        plaza.addBox(0f, 0.9f, suraZ, 72f, 1.8f, 72f, 0xFFE6E6E6.toInt(), 0.18f)
        // There are six steps. sy rises 0.15, 0.43, …, 1.55 while z moves from suraZ + 38.5 back
        // 0.65 per step to suraZ + 35.25, forming a stair toward the gate side.
        var step = 0
        while (step < 6) {
            val sy = step * 0.28f + 0.15f
            val sd = 1.2f
            plaza.addBox(0f, sy, suraZ + 38.5f - step * 0.65f, 24f, 0.28f, sd, 0xFF7B8288.toInt(), 0.25f)
            step++
        }
        b.add(RenderBatch(plaza.build(), TexType.MASJID_PLAZA, shininess = 24f, specular = 0.18f))

        val terracotta = MeshBuilder()
        val whiteTrim = MeshBuilder()
        val domes = MeshBuilder()

        terracotta.addBox(0f, 5.5f, suraZ, 34f, 7.5f, 34f, 0xFFB34D30.toInt(), 0.15f)
        whiteTrim.addBox(0f, 9.4f, suraZ, 35f, 0.7f, 35f, 0xFFF5F5F2.toInt())

        terracotta.addBox(0f, 12f, suraZ, 22f, 5.2f, 22f, 0xFFA8462A.toInt(), 0.15f)
        whiteTrim.addBox(0f, 14.8f, suraZ, 23f, 0.6f, 23f, 0xFFF5F5F2.toInt())

        domes.addSphere(0f, 17.5f, suraZ, 10.2f, 9.2f, 10.2f, 12, 20, 0xFFFFFFFF.toInt())
        whiteTrim.addCylinder(0f, 26.5f, suraZ, 0.25f, 0.08f, 2.8f, 8, 0xFFF5F5F2.toInt())

        // The inner ring has 8 towers at radius 14.5 on the first tier (baseY 9.2). For example, a
        // tower's top is at 9.2 + 6.2 = 15.4.
        for (i in 0 until 8) {
            val a = i / 8f * 6.283f
            tower(terracotta, whiteTrim, domes, cos(a) * 14.5f, 9.2f, suraZ + sin(a) * 14.5f, radius = 2.2f, height = 6.2f, domeR = 2.35f)
        }
        // The middle ring has 12 towers at radius 23. Their angles are offset by 0.2 rad so they
        // do not line up with the inner ring.
        for (i in 0 until 12) {
            val a = i / 12f * 6.283f + 0.2f
            tower(terracotta, whiteTrim, domes, cos(a) * 23f, 1.8f, suraZ + sin(a) * 23f, radius = 2.4f, height = 9.5f, domeR = 2.55f)
        }
        // The test skips a tower only when sin(a) > 0.85 and |cos(a)| < 0.45, the +z side where
        // the gate stands. Of the 14 angles, i = 3 and i = 4 (a ≈ 1.35 and 1.80, sin ≈ 0.97, |cos|
        // ≈ 0.22) are skipped, so 12 are placed.
        for (i in 0 until 14) {
            val a = i / 14f * 6.283f
            // Leave the outer ring open on the gate side
            if (sin(a) <= 0.85f || abs(cos(a)) >= 0.45f) {
                tower(terracotta, whiteTrim, domes, cos(a) * 34.5f, 1.8f, suraZ + sin(a) * 34.5f, radius = 2.3f, height = 7.2f, domeR = 2.45f)
            }
        }

        // Each side of the gate gets a terracotta pier at x = ±15, z = suraZ + 42 with a white
        // cap, plus a larger ground-level tower at x = ±22.
        listOf(-1f, 1f).forEach { side ->
            terracotta.addBox(side * 15f, 3.8f, suraZ + 42f, 5.2f, 7.6f, 4.4f, 0xFFB85334.toInt(), 0.20f)
            whiteTrim.addBox(side * 15f, 7.7f, suraZ + 42f, 5.6f, 0.5f, 4.8f, 0xFFF5F5F2.toInt())
            tower(terracotta, whiteTrim, domes, side * 22f, 0f, suraZ + 43.5f, radius = 3.4f, height = 10.5f, domeR = 3.6f)
        }

        // The arch is drawn as two quarter arcs of 14 blocks each. t = (k + 0.5) / 14 moves x from
        // ±13.98 inward to ±0.52 and y from about 8.61 up to about 22.27. The two sides meet near
        // x = 0 over the gate.
        val archSteps = 14
        val archRadius = 14.5f
        val arch = MeshBuilder()
        listOf(-1f, 1f).forEach { side ->
            var k = 0
            while (k < archSteps) {
                val t = (k + 0.5f) / archSteps
                val ax = side * ((1f - t) * archRadius)
                val ay = 7.8f + sin(t * 1.57f) * archRadius
                arch.addBox(ax, ay, suraZ + 42f, 1.5f, 1.3f, 1.6f, 0xFFB35E2E.toInt())
                k++
            }
        }
        // All tower calls above must finish before these builds, because the three builders are
        // shared.
        b.add(RenderBatch(terracotta.build(), TexType.STONE, shininess = 24f, specular = 0.2f))
        b.add(RenderBatch(whiteTrim.build(), null, shininess = 32f, specular = 0.28f))
        b.add(RenderBatch(domes.build(), TexType.KUBAH_PATTERN, 0.1f, 64f, 0.55f))
        b.add(RenderBatch(arch.build(), null, shininess = 48f, specular = 0.45f))

        val northCity = MeshBuilder()
        var bi = 0
        // This places 26 blocks in a row. x = -150 + 12·bi plus 0–4 of jitter, so the row reaches
        // about 150–154. z is random in -240 to -205, and the height is 14–46.
        while (bi < 26) {
            val bx = -150f + bi * 12f + rnd.nextFloat() * 4f
            val bz = -205f - rnd.nextFloat() * 35f
            val h = 14f + rnd.nextFloat() * 32f
            northCity.addBox(bx, h * 0.5f, bz, 8f, h, 8f, 0xFF8C9AA6.toInt(), 0.10f)
            bi++
        }
        b.add(RenderBatch(northCity.build(), TexType.BUILDING, shininess = 48f, specular = 0.4f))
    }

    /**
     * Adds one tower to the three shared builders: a slightly tapered terracotta body, a white
     * ring at its top, a white strip on its +z face, a dome and a thin finial. The order of
     * builders matches the batches they end up in.
     */
    private fun tower(
        terracotta: MeshBuilder,
        whiteTrim: MeshBuilder,
        domes: MeshBuilder,
        tx: Float,
        baseY: Float,
        tz: Float,
        radius: Float,
        height: Float,
        domeR: Float
    ) {
        val terra = 0xFFB85334.toInt()
        // The body starts at baseY and tapers from radius to 0.96 × radius over height. The trim
        // ring below sits at baseY + height.
        terracotta.addCylinder(tx, baseY, tz, radius, radius * 0.96f, height, 10, terra)
        whiteTrim.addCylinder(tx, baseY + height, tz, radius * 1.06f, radius * 1.06f, 0.45f, 10, 0xFFF5F5F2.toInt())
        // The strip is centred at 0.48 × height and is 0.72 × height tall. It is pushed radius ×
        // 0.96 toward +z, which is the gate side for the towers beside the gate.
        whiteTrim.addBox(tx, baseY + height * 0.48f, tz + radius * 0.96f, radius * 0.45f, height * 0.72f, 0.18f, 0xFFF5F5F2.toInt())
        // The dome centre is lifted 0.75 × domeR above the top. For an inner-ring tower (top 15.4,
        // domeR 2.35) that is about 17.16.
        domes.addSphere(tx, baseY + height + domeR * 0.75f, tz, domeR, domeR * 1.05f, domeR, 8, 12, 0xFFFFFFFF.toInt())
        // The finial base is 1.75 × domeR above the top, about 19.51 for the same inner tower.
        whiteTrim.addCylinder(tx, baseY + height + domeR * 1.75f, tz, 0.12f, 0.04f, 1.2f, 6, 0xFFF5F5F2.toInt())
    }

    /**
     * Builds the neon night scene: a dark ground plane and 32 ring-placed buildings. The neon trim
     * for all buildings goes into one separate batch with its own lighting values.
     */
    private fun buildNeonNight(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val road = MeshBuilder()
        road.addGroundPlane(900f, 0f, 0xFF151A30.toInt(), 90f)
        b.add(RenderBatch(road.build(), TexType.ASPHALT, shininess = 96f, specular = 0.7f))

        val bldgs = MeshBuilder()
        val neonM = MeshBuilder()
        val cols = intArrayOf(0xFF00F0FF.toInt(), 0xFFFF2EE6.toInt(), 0xFF7B61FF.toInt(), 0xFF00FF9D.toInt())
        var i = 0
        // This places 32 buildings with square w × w footprints on a ring of radius 56–131 around
        // (18, -14), each with a random height of 18–66.
        while (i < 32) {
            val a = i / 32f * 6.283f
            val rad = 56f + rnd.nextFloat() * 75f
            val bx = cos(a) * rad + 18f
            val bz = sin(a) * rad - 14f
            val w = 9f + rnd.nextFloat() * 10f
            val h = 18f + rnd.nextFloat() * 48f
            bldgs.addBox(bx, h / 2f, bz, w, h, w, 0xFF1D2440.toInt(), 0.08f)
            // Neon band on the roof edge and a vertical strip on one side
            neonM.addBox(bx, h + 0.4f, bz, w + 0.4f, 0.8f, w + 0.4f, cols[i % cols.size])
            // The vertical strip sits on the +x face at bx + w / 2. It uses the next colour in
            // cols, so it never matches the same building's roof band.
            neonM.addBox(bx + w / 2f, h / 2f, bz, 0.35f, h, 0.35f, cols[(i + 1) % cols.size])
            i++
        }
        b.add(RenderBatch(bldgs.build(), TexType.BUILDING, shininess = 80f, specular = 0.6f))
        b.add(RenderBatch(neonM.build(), null, 0.85f, 16f, 0.2f))
    }

    /**
     * Builds the Bali scene: a stone lane along z, two stepped towers beside it and scattered
     * trees.
     */
    private fun buildBali(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val ground = MeshBuilder()
        ground.addGroundPlane(950f, 0f, 0xFF639A54.toInt(), 85f)
        b.add(RenderBatch(ground.build(), TexType.GRASS, shininess = 12f, specular = 0.08f))
        val lane = MeshBuilder()
        val laneZ = -65f
        val laneW = 12f
        lane.addBox(0f, 0.04f, laneZ, laneW, 0.08f, 160f, 0xFF8C857B.toInt(), 0.15f)
        b.add(RenderBatch(lane.build(), TexType.STONE, shininess = 20f, specular = 0.15f))

        val candi = MeshBuilder()
        // Each tower has three shrinking boxes and a pointed top. Every level shifts 0.4 × side
        // further toward x = 0, so the two towers lean inward toward the lane.
        listOf(-1f, 1f).forEach { side ->
            val sx = 8.5f * side
            candi.addBox(sx, 4.0f, laneZ, 5.5f, 8.0f, 5.5f, 0xFF7D6E63.toInt(), 0.2f)
            candi.addBox(sx - 0.4f * side, 10.5f, laneZ, 4.2f, 5.0f, 4.2f, 0xFF6E5F55.toInt(), 0.2f)
            candi.addBox(sx - 0.8f * side, 14.5f, laneZ, 2.8f, 3.2f, 2.8f, 0xFF5D4F46.toInt(), 0.2f)
            candi.addCylinder(sx - 1.1f * side, 16.1f, laneZ, 1.2f, 0.2f, 3.2f, 4, 0xFF4E4139.toInt())
        }
        b.add(RenderBatch(candi.build(), TexType.STONE, shininess = 24f, specular = 0.2f))

        val bm = MeshBuilder()
        var tries = 0
        while (tries < 50) {
            val tx = rnd.nextFloat() * 220f - 110f
            val tz = rnd.nextFloat() * 170f - 160f
            // A tree is kept when |tx| ≥ 13, which is laneW + 1. For example, tx = 12.5 is
            // rejected. Only x is tested, so trees can appear at any z.
            if (abs(tx) >= laneW + 1f) bm.addTree(tx, tz, 1f + rnd.nextFloat() * 0.8f)
            tries++
        }
        b.add(RenderBatch(bm.build(), null))
    }

    /**
     * Builds the canyon scene: a sand floor and 30 rock columns placed on a ring.
     */
    private fun buildCanyon(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val floor = MeshBuilder()
        floor.addGroundPlane(950f, 0f, 0xFFD68D5E.toInt(), 65f)
        b.add(RenderBatch(floor.build(), TexType.SAND, shininess = 14f, specular = 0.1f))

        val rocks = MeshBuilder()
        val cols = intArrayOf(0xFFB85D3B.toInt(), 0xFFA24B2D.toInt(), 0xFFC97149.toInt())
        var i = 0
        // This places 30 rocks on a ring of radius 62–137 around (15, -10). Each tapers from 1.35
        // × baseR to 0.78 × baseR, is 7-sided, and cycles through the three colours by index.
        while (i < 30) {
            val a = i / 30f * 6.283f
            val rad = 62f + rnd.nextFloat() * 75f
            val bx = cos(a) * rad + 15f
            val bz = sin(a) * rad - 10f
            val baseR = 10f + rnd.nextFloat() * 14f
            val h = 14f + rnd.nextFloat() * 34f
            rocks.addCylinder(bx, 0f, bz, baseR * 1.35f, baseR * 0.78f, h, 7, cols[i % cols.size])
            i++
        }
        b.add(RenderBatch(rocks.build(), TexType.SAND, shininess = 18f, specular = 0.12f))
    }

    /**
     * Builds the alpine scene: a snow plane, 24 capped peaks and 45 trees.
     */
    private fun buildAlpine(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val snow = MeshBuilder()
        snow.addGroundPlane(950f, 0f, 0xFFEAF2F6.toInt(), 70f)
        b.add(RenderBatch(snow.build(), TexType.SNOW, shininess = 48f, specular = 0.35f))

        val peaks = MeshBuilder()
        var i = 0
        // This places 24 peaks on a ring of radius 75–160 around (14, -12), each 6-sided with base
        // radius 18–34 and height 28–76.
        while (i < 24) {
            val a = i / 24f * 6.283f
            val rad = 75f + rnd.nextFloat() * 85f
            val bx = cos(a) * rad + 14f
            val bz = sin(a) * rad - 12f
            val baseR = 18f + rnd.nextFloat() * 16f
            val h = 28f + rnd.nextFloat() * 48f
            // Rock body with a snow cap on its upper part
            peaks.addCylinder(bx, 0f, bz, baseR, 0.8f, h, 6, 0xFF708291.toInt())
            // The cap starts at 0.55 h and is 0.45 h tall, so it ends at h, level with the rock
            // body's top.
            peaks.addCylinder(bx, h * 0.55f, bz, baseR * 0.46f, 0.6f, h * 0.45f, 6, 0xFFF4F9FC.toInt())
            i++
        }
        b.add(RenderBatch(peaks.build(), TexType.SNOW, shininess = 40f, specular = 0.3f))

        val bm = MeshBuilder()
        var tries = 0
        // Every attempt places a tree, so there are exactly 45. All pass true as the last
        // argument.
        while (tries < 45) {
            val tx = rnd.nextFloat() * 170f - 80f
            val tz = rnd.nextFloat() * 150f - 90f
            bm.addTree(tx, tz, 1f + rnd.nextFloat() * 0.7f, true)
            tries++
        }
        b.add(RenderBatch(bm.build(), null))
    }

    /**
     * Builds the hangar scene: a smaller floor plane, steel frames and crates. It draws nothing
     * from rnd, so its layout is fixed.
     */
    private fun buildHangar(b: MutableList<RenderBatch>, rnd: kotlin.random.Random) {
        val floor = MeshBuilder()
        floor.addGroundPlane(320f, 0f, 0xFF4E5861.toInt(), 40f)
        b.add(RenderBatch(floor.build(), TexType.CONCRETE, shininess = 64f, specular = 0.45f))

        val steel = MeshBuilder()
        var z = -70
        // z takes the values -70, -46, -22, 2, 26, 50, giving six frames. Each frame has posts at
        // x = -46 and 74 and a 122-wide beam centred at 14, which spans -47 to 75 and covers both
        // posts.
        while (z <= 50) {
            steel.addBox(-46f, 12f, z.toFloat(), 2f, 24f, 2f, 0xFF37474F.toInt())
            steel.addBox(74f, 12f, z.toFloat(), 2f, 24f, 2f, 0xFF37474F.toInt())
            steel.addBox(14f, 24f, z.toFloat(), 122f, 2f, 2f, 0xFF455A64.toInt())
            z += 24
        }

        // This places ten crates in two rows. cx = (s % 5) · 20 - 25 gives -25, -5, 15, 35, 55.
        var s = 0
        while (s < 10) {
            val cx = (s % 5) * 20f - 25f
            // s 0–4 go in the row at z = -38, and s 5–9 go in the row at z = 18.
            val cz = if (s < 5) -38f else 18f
            // The colour follows s parity, not position in the row. Because s = 5 is odd, the
            // second row starts with the other colour.
            val crateColor = if (s % 2 == 0) 0xFFD97706.toInt() else 0xFF0284C7.toInt()
            steel.addBox(cx, 2.2f, cz, 7f, 4.4f, 3.2f, crateColor, 0.25f)
            s++
        }
        b.add(RenderBatch(steel.build(), TexType.CONCRETE, shininess = 48f, specular = 0.4f))
    }

    /**
     * atan2(dx, dz) measures the angle from +z toward +x. So (dx 0, dz 1) gives 0°, (1, 0) gives
     * 90°, and (0, -1) gives 180°. The result lies in (-180, 180], and a zero vector gives 0.
     */
    fun gateYawDegrees(g: GateDef): Float =
        Math.toDegrees(atan2(g.dx.toDouble(), g.dz.toDouble())).toFloat()
}
