/*
 * Immutable gate record of five floats: x, y and z, plus dx and dz.
 */
package com.lanreria.mabarfpv.model

data class GateDef(val x: Float, val y: Float, val z: Float, val dx: Float, val dz: Float)
