package com.valbelio.paperbark.android.anatomy

/** A pick ray in model space: it starts at [origin] and runs along the unit [direction]. */
internal class Ray(val origin: V3, val direction: V3)
