/*
 * Holds a fixed in-memory catalog of four drone definitions and eleven arena definitions, built
 * once when the object is first accessed, and resolves string ids to entries. Each arena's gate
 * list comes from eight raw points passed through buildGates, which gives every gate a horizontal
 * heading taken from the point before it. The two lookup functions never return null: an id that
 * matches nothing falls back to a default entry, so callers can pass stored or stale ids directly.
 */
package com.lanreria.mabarfpv.model

import kotlin.math.hypot

/**
 * Because this is a Kotlin object, both lists are built on first access and shared by every
 * caller; they are read-only List instances, though the FloatArray fields inside the entries can
 * still be changed in place.
 */
object MabarCatalog {
    /**
     * Ids must stay unique, because findDrone returns the first match. The entry at index 2
     * ("five") has all seven float values equal to 1f, and findDrone uses it as the fallback. Each
     * colour literal is written as a Long because it exceeds Int.MAX_VALUE, and toInt keeps its
     * low 32 bits as a signed Int.
     */
    val drones = listOf(
        DroneDef("racer",  "FPV Racer 6S",   "RACING",   "6S / HIGH RATE", "Lincah, agresif, akselerasi instan untuk balapan gate.", 1.16f,1.08f,1.25f,.95f,.72f,1.23f,.92f, 0xFFD7FF6F.toInt()),
        DroneDef("whoop",  "CineWhoop 3\"",  "WHOOP",    "3 INCH / DUCTED", "Kecil, stabil dengan pelindung baling-baling, presisi di celah sempit.", .76f,.93f,1.08f,1.31f,.76f,1f,.65f, 0xFF9FF2ED.toInt()),
        DroneDef("five",   "Freestyle 5\"",  "5 INCH",   "5 INCH / ALL ROUND", "Seimbang untuk freestyle akrobatik, latihan, dan race.", 1f,1f,1f,1f,1f,1f,1f, 0xFF38F2D6.toInt()),
        DroneDef("seven",  "Long Range 7\"", "7 INCH",   "7 INCH / CRUISE", "Stabil di angin kencang, bertenaga, momentum jelajah besar.", 1.14f,1.1f,.74f,.76f,1.52f,.77f,1.32f, 0xFFFFAA79.toInt()),
    )

    /**
     * Ids must stay unique because findArena returns the first match, and the first entry
     * ("sidoarjo") is the fallback for unknown ids. The boolean argument is true only for "neon"
     * and "hangar". Calling buildGates inside this initializer works because it is a function
     * rather than a property, so it does not depend on initialization order within the object.
     */
    val arenas = listOf(
        ArenaDef(
            "sidoarjo", "Alun-Alun Sidoarjo", "SIDOARJO / MONUMEN JAYANDARU",
            "Alun-Alun Sidoarjo dengan Monumen Jayandaru (udang & bandeng), tulisan menyala ALUN ALUN SIDOARJO, pilar lampu taman, trotoar hitam-putih, dan langit senja.",
            "BEGINNER",
            0xFF707EB0.toInt(), 0xFFE6C7BA.toInt(), 0xFFB9AFC2.toInt(), 0xFFFFDFC4.toInt(),
            floatArrayOf(-.42f,.45f,-.78f), 2.4e-5f, false,
            buildGates(arrayOf(
                floatArrayOf(0f, 4.2f,-12f), floatArrayOf(22f, 5f,-30f), floatArrayOf(50f, 6.2f,-54f),
                floatArrayOf(64f, 6.8f,-92f), floatArrayOf(30f, 6f,-128f), floatArrayOf(-16f, 5.8f,-132f),
                floatArrayOf(-52f, 5f,-92f), floatArrayOf(-32f, 4.4f,-38f)
            ))
        ),
        ArenaDef(
            "begonia", "Kebun Begonia Bandung", "LEMBANG / FLOWER GARDEN",
            "Taman bunga Kebun Begonia Lembang: hamparan begonia merah, bunga kuning, patung flamingo pink, tulisan Kebun Begonia, gazebo, dan perbukitan Bandung.",
            "BEGINNER",
            0xFF1B76D1.toInt(), 0xFF9CD3F5.toInt(), 0xFFA6D3EC.toInt(), 0xFFFFF8E8.toInt(),
            floatArrayOf(.45f,.82f,.35f), 2.0e-5f, false,
            buildGates(arrayOf(
                floatArrayOf(0f, 3.8f,-12f), floatArrayOf(20f, 4.5f,-26f), floatArrayOf(46f, 5.2f,-46f),
                floatArrayOf(60f, 6f,-82f), floatArrayOf(28f, 5.5f,-116f), floatArrayOf(-16f, 5.2f,-120f),
                floatArrayOf(-48f, 4.8f,-82f), floatArrayOf(-30f, 4f,-34f)
            ))
        ),
        ArenaDef(
            "jombang", "Alun-Alun Jombang", "JOMBANG / SANTRI SQUARE",
            "Alun-Alun Jombang realistis: plaza paving heksagonal, dinding batu ALUN-ALUN & JOMBANG SANTRI, tugu prasasti, taman hijau, dan Masjid Agung.",
            "BEGINNER",
            0xFF5D98C8.toInt(), 0xFFDCE6EE.toInt(), 0xFFC2CDD6.toInt(), 0xFFFFF8EA.toInt(),
            floatArrayOf(.45f,.8f,.38f), 2.2e-5f, false,
            buildGates(arrayOf(
                floatArrayOf(0f, 4.2f,-12f), floatArrayOf(24f, 4.5f,-28f), floatArrayOf(57f, 5.2f,-50f),
                floatArrayOf(78f, 5.5f,-88f), floatArrayOf(34f, 5.2f,-123f), floatArrayOf(-9f, 5f,-128f),
                floatArrayOf(-53f, 5f,-96f), floatArrayOf(-34f, 4.2f,-42f)
            ))
        ),
        ArenaDef("urban", "Urban Circuit", "CITY / DAY", "Sirkuit kota modern dengan gedung kaca, jalan aspal, taman, dan gerbang balap.", "BEGINNER", 0xFF144B7A.toInt(), 0xFFA4C9D7.toInt(), 0xFF8AAEB8.toInt(), 0xFFFFF4DC.toInt(), floatArrayOf(.55f,.72f,.42f), 3.5e-5f, false,
            buildGates(arrayOf(floatArrayOf(0f,3.8f,-14f), floatArrayOf(16f,4.5f,-34f), floatArrayOf(40f,6f,-44f), floatArrayOf(58f,5.2f,-20f), floatArrayOf(46f,6.5f,6f), floatArrayOf(20f,4.5f,20f), floatArrayOf(-8f,5f,24f), floatArrayOf(-20f,3.8f,2f)))),
        ArenaDef("monas", "Monas Jakarta", "JAKARTA / HERITAGE PARK", "Monumen Nasional dengan obelisk tinggi, lidah api emas, pelataran batu, dan skyline Jakarta.", "BEGINNER", 0xFF2878C8.toInt(), 0xFFBBE3F5.toInt(), 0xFFA9CEDC.toInt(), 0xFFFFF5E0.toInt(), floatArrayOf(.48f,.78f,-.4f), 2.5e-5f, false,
            buildGates(arrayOf(floatArrayOf(0f,5f,-15f), floatArrayOf(24f,5.5f,-35f), floatArrayOf(50f,6.5f,-64f), floatArrayOf(58f,7f,-104f), floatArrayOf(36f,6.5f,-138f), floatArrayOf(-12f,6f,-144f), floatArrayOf(-52f,5.5f,-102f), floatArrayOf(-42f,5f,-42f)))),
        ArenaDef("masjid99", "Masjid 99 Kubah", "MAKASSAR / COASTAL ICON", "Masjid ikonik Makassar dengan kubah oranye-putih, pelataran pesisir, dan laut biru.", "INTERMEDIATE", 0xFF1F74B8.toInt(), 0xFFC5E5F4.toInt(), 0xFFAED0DE.toInt(), 0xFFFFF0D4.toInt(), floatArrayOf(-.5f,.75f,-.42f), 2.4e-5f, false,
            buildGates(arrayOf(floatArrayOf(0f,5f,-14f), floatArrayOf(26f,6f,-30f), floatArrayOf(56f,6.5f,-56f), floatArrayOf(68f,7.5f,-96f), floatArrayOf(34f,7f,-136f), floatArrayOf(-18f,7f,-140f), floatArrayOf(-64f,6f,-92f), floatArrayOf(-40f,5f,-34f)))),
        ArenaDef("neon", "Neon Night", "CYBER / NIGHT", "Terbang malam melewati menara futuristik, pilar cahaya neon, dan gerbang LED.", "ADVANCED", 0xFF05081A.toInt(), 0xFF1C234A.toInt(), 0xFF151C3D.toInt(), 0xFF88A8FF.toInt(), floatArrayOf(-.35f,.65f,-.65f), 5.5e-5f, true,
            buildGates(arrayOf(floatArrayOf(0f,3.8f,-12f), floatArrayOf(15f,4.6f,-32f), floatArrayOf(38f,6.2f,-42f), floatArrayOf(57f,5.2f,-21f), floatArrayOf(47f,7.2f,5f), floatArrayOf(22f,4.5f,18f), floatArrayOf(-7f,5.2f,24f), floatArrayOf(-19f,3.8f,4f)))),
        ArenaDef("bali", "Gerbang Bali Highlands", "BALI / CANDI BENTAR", "Gapura Candi Bentar khas Bali, pepohonan tropis, dan kabut pegunungan hijau.", "INTERMEDIATE", 0xFF5A98C4.toInt(), 0xFFD9EEF2.toInt(), 0xFFB4D0CF.toInt(), 0xFFFFF2DA.toInt(), floatArrayOf(.6f,.68f,-.42f), 3.2e-5f, false,
            buildGates(arrayOf(floatArrayOf(0f,4.2f,-14f), floatArrayOf(25f,5.2f,-32f), floatArrayOf(56f,6.2f,-54f), floatArrayOf(70f,7f,-92f), floatArrayOf(36f,7.8f,-128f), floatArrayOf(-8f,7.5f,-134f), floatArrayOf(-50f,6f,-96f), floatArrayOf(-32f,5f,-42f)))),
        ArenaDef("canyon", "Desert Canyon", "DESERT / SUNSET", "Balapan kecepatan tinggi di antara tebing batu merah dan lembah gurun senja.", "INTERMEDIATE", 0xFF8C463B.toInt(), 0xFFE9AE74.toInt(), 0xFFC89167.toInt(), 0xFFFFB76B.toInt(), floatArrayOf(-.7f,.35f,-.62f), 3.8e-5f, false,
            buildGates(arrayOf(floatArrayOf(0f,4.2f,-12f), floatArrayOf(12f,5.2f,-34f), floatArrayOf(32f,8.2f,-50f), floatArrayOf(52f,7.2f,-30f), floatArrayOf(39f,6f,-4f), floatArrayOf(13f,5f,17f), floatArrayOf(-13f,6.2f,28f), floatArrayOf(-26f,5f,3f)))),
        ArenaDef("alpine", "Alpine Peaks", "MOUNTAIN / SNOW", "Jalur pegunungan bersalju dengan perubahan elevasi tajam dan hutan pinus.", "ADVANCED", 0xFF28608E.toInt(), 0xFFD9EAEF.toInt(), 0xFFB8D3DD.toInt(), 0xFFFFFFFF.toInt(), floatArrayOf(.45f,.72f,.52f), 3.0e-5f, false,
            buildGates(arrayOf(floatArrayOf(0f,4.2f,-12f), floatArrayOf(-12f,7.2f,-35f), floatArrayOf(8f,11.2f,-51f), floatArrayOf(33f,14.2f,-39f), floatArrayOf(49f,10.2f,-11f), floatArrayOf(35f,8f,12f), floatArrayOf(9f,6f,27f), floatArrayOf(-18f,5f,8f)))),
        ArenaDef("hangar", "Hangar X", "INDOOR / TECH", "Arena industri luas dengan rangka baja, lampu sorot, dan slalom teknis.", "EXPERT", 0xFF1A252E.toInt(), 0xFF4B626E.toInt(), 0xFF3E525C.toInt(), 0xFFFFE5B8.toInt(), floatArrayOf(.2f,.94f,-.25f), 6e-5f, true,
            buildGates(arrayOf(floatArrayOf(0f,3.6f,-11f), floatArrayOf(15f,3.8f,-30f), floatArrayOf(36f,4.4f,-43f), floatArrayOf(53f,3.8f,-21f), floatArrayOf(43f,4.8f,5f), floatArrayOf(22f,4f,19f), floatArrayOf(-5f,3.6f,30f), floatArrayOf(-20f,3.6f,8f)))),
    )

    // Each gate faces along the horizontal direction from the previous point (the first from a start behind the origin).
    private fun buildGates(raw: Array<FloatArray>): List<GateDef> = raw.mapIndexed { i, p ->
        val prev = if (i == 0) floatArrayOf(0f, p[1], 12f) else raw[i - 1]
        // Only x and z feed the heading, so a height change between consecutive points does not
        // tilt the gate. For the first gate the previous point is (0, y, 12); in "sidoarjo" the
        // first point (0, 4.2, -12) gives dx = 0 and dz = -24.
        val dx = p[0] - prev[0]; val dz = p[2] - prev[2]
        // The clamp to at least 1 prevents division by zero when two consecutive points share x
        // and z. In that case, and for any horizontal gap under 1, the stored direction is not
        // unit length and is the zero vector for identical points. Example: from (0, 4.2, -12) to
        // (22, 5, -30), dx = 22 and dz = -18, so len = sqrt(808) ≈ 28.43.
        val len = hypot(dx.toDouble(), dz.toDouble()).toFloat().coerceAtLeast(1f)
        // The position is copied unchanged and the last two arguments are the normalized heading;
        // continuing the example gives about (0.774, -0.633), and the first "sidoarjo" gate gets
        // (0, -1).
        GateDef(p[0], p[1], p[2], dx/len, dz/len)
    }

    /**
     * An unknown or empty id returns "sidoarjo" instead of null. first() would throw only if
     * arenas were empty, and the list is a fixed literal with eleven entries.
     */
    fun findArena(id: String) = arenas.firstOrNull { it.id == id } ?: arenas.first()
    /**
     * An unknown id returns drones[2], the "five" entry with all-1f values, rather than the first
     * drone in the list.
     */
    fun findDrone(id: String) = drones.firstOrNull { it.id == id } ?: drones[2]
}
