package com.lanreria.mabarfpv.model

import com.lanreria.mabarfpv.gl.ArenaBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class MabarCatalogTest {

    @Test
    fun gatesFaceAlongTheCourse() {
        val gates = MabarCatalog.findArena("sidoarjo").gates
        // The first gate faces from the start behind the origin, straight down -z.
        assertEquals(0f, gates[0].dx, 1e-6f)
        assertEquals(-1f, gates[0].dz, 1e-6f)
        assertEquals(180f, ArenaBuilder.gateYawDegrees(gates[0]), 1e-3f)
        assertEquals(0.774f, gates[1].dx, 1e-3f)
        assertEquals(-0.633f, gates[1].dz, 1e-3f)
        // The last gate faces from the one before it.
        assertEquals(20f / 57.585f, gates[7].dx, 1e-3f)
    }

    @Test
    fun unknownIdsFallBack() {
        assertEquals("sidoarjo", MabarCatalog.findArena("gone").id)
        assertEquals("five", MabarCatalog.findDrone("gone").id)
        assertEquals("monas", MabarCatalog.findArena("monas").id)
        assertEquals(11, MabarCatalog.arenas.size)
    }
}
