/*
 * Names the textures a RenderBatch can request through texType; a null texType means the mesh is
 * drawn untextured.
 */
package com.lanreria.mabarfpv.gl

/** Texture IDs. */
enum class TexType {
    GRASS,
    ASPHALT,
    CONCRETE,
    WATER,
    BUILDING,
    SAND,
    SNOW,
    GATE,
    STONE,
    HEX_PAVING,
    JOMBANG_LEFT,
    JOMBANG_RIGHT,
    KUBAH_PATTERN,
    MASJID_PLAZA,
    BEGONIA_SIGN,
    FLOWER_RED,
    SIDOARJO_SIGN
}
