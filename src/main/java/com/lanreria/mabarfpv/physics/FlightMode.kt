package com.lanreria.mabarfpv.physics

/** Flight modes. ANGLE = self-leveling, ACRO = Acrobatic rate mode. */
enum class FlightMode { ANGLE, ACRO }
