package com.valbelio.paperbark.domain

import kotlinx.serialization.Serializable

/**
 * A mark on the 3D body. `side` defaults to "front".
 * `strokes` are runs of 3D points — a single point is a dot, several are a drawn line.
 * `anchor` is an optional single point.
 */
@Serializable
data class MuscleMark(
    val name: String,
    val side: String = "front",
    val note: String = "",
    val strokes: List<List<Point3>> = emptyList(),
    val anchor: Point3? = null,
)
