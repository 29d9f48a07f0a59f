package com.valbelio.paperbark.android.anatomy

/**
 * One named part of a GLB scene, with the [mesh] the rasteriser fills and the
 * [system] it belongs to.
 */
internal class GlbPart(
    /** The node name in the scene. */
    val nodeName: String,
    /** The label the reader sees. */
    val displayName: String,
    val system: AnatomySystem,
    val mesh: TriMesh,
)
