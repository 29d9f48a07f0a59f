package com.valbelio.paperbark.android.anatomy

import com.google.android.filament.MaterialInstance

/** A body part: its entity, mesh, material and annotation state. */
internal class AnatomyPart(
    val name: String,
    val system: AnatomySystem,
    val entity: Int,
    val mesh: TriMesh,
    val materialInstance: MaterialInstance,
) {
    /**
     * Stays null until assigned, so readers must cope with a part that has no anchor yet.
     */
    var anchor: V3? = null
    var styleKey = ""
    var side = "front"
    val strokes = ArrayList<Pair<List<V3>, Int>>() // polylines in model space
    var note = ""

    // Display state.
    var opacity = 1f
    var fromOpacity = 1f
    var toOpacity = 1f
    var rgb = 0
    var fromRgb = 0
    var toRgb = 0
    var shown = true
    var fadeT0 = 0L                            // when the current fade started
}
