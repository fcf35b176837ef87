package com.lanreria.mabarfpv.physics

/** Camera views: first-person, chase and line-of-sight. */
enum class CameraMode { FPV, CHASE, LOS }
