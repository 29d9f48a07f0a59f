package com.valbelio.paperbark.android.anatomy

/** Where a ray met a surface: the distance [t] along the ray, the [point] and the surface [normal] there. */
internal class Hit(val t: Float, val point: V3, val normal: V3)
