/*
 * Immutable float 3-vector with arithmetic operators, dot and cross products, length, and
 * conversion to and from the domain Point3. The companion supplies per-component min and max and
 * linear interpolation.
 */
package com.valbelio.paperbark.android.anatomy

import com.valbelio.paperbark.domain.Point3
import kotlin.math.sqrt

// Pure 3D vector math for the anatomy view.

internal data class V3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float) = V3(x * s, y * s, z * s)
    operator fun unaryMinus() = V3(-x, -y, -z)
    fun dot(o: V3): Float = x * o.x + y * o.y + z * o.z
    fun cross(o: V3) = V3(
        y * o.z - z * o.y,
        z * o.x - x * o.z,
        x * o.y - y * o.x,
    )
    val length: Float get() = sqrt(dot(this))
    fun normalized(): V3 {
        val l = length
        // A vector shorter than 1e-12 comes back unchanged, so the zero vector stays zero instead
        // of turning into NaN.
        return if (l < 1e-12f) this else this * (1f / l)
    }

    fun dist(o: V3): Float = (this - o).length

    fun toPoint(): Point3 = Point3(x, y, z)

    companion object {
        val ZERO = V3(0f, 0f, 0f)
        fun of(p: Point3) = V3(p.x, p.y, p.z)
        fun min(a: V3, b: V3) =
            V3(minOf(a.x, b.x), minOf(a.y, b.y), minOf(a.z, b.z))

        fun max(a: V3, b: V3) =
            V3(maxOf(a.x, b.x), maxOf(a.y, b.y), maxOf(a.z, b.z))

        // t = 0 gives a, t = 1 gives b, and t = 0.5 gives the midpoint.
        fun mix(a: V3, b: V3, t: Float) = a + (b - a) * t
    }
}
