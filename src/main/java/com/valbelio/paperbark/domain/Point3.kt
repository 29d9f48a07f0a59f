package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

/** One 3D sample on a stroke. */
@Serializable
data class Point3(val x: Float, val y: Float, val z: Float)
