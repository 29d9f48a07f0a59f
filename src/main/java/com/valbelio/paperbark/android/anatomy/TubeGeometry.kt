package com.valbelio.paperbark.android.anatomy

/**
 * Triangle-list tube geometry: vertex positions, per-vertex normals,
 * indices and the axis-aligned bounds.
 */
internal class TubeGeometry(
    val positions: FloatArray,
    val normals: FloatArray,
    val indices: IntArray,
    val min: V3,
    val max: V3,
)
