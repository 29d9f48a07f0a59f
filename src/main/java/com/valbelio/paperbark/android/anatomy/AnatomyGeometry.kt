package com.valbelio.paperbark.android.anatomy

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Cubic ease on k in 0..1; both halves meet at 0.5, e.g. k=0.25 gives 0.0625.
 */
internal fun easeInOutCubic(k: Float): Float = if (k < 0.5f) 4 * k * k * k else 1 - ((-2.0 * k + 2).pow(3).toFloat() / 2f)

/**
 * Returns eye and target; the largest box side is the radius. E.g. fov 60, r=1, pad 1.2:
 * 1/tan30*1.2 ≈ 2.08.
 */
internal fun fitCamera(min: V3, max: V3, dir: V3, fovDeg: Float, pad: Float): Pair<V3, V3> {
    val size = max - min
    val center = (min + max) * 0.5f
    val r = maxOf(size.x, size.y, size.z) / 2f
    val half = tan(fovDeg * Math.PI.toFloat() / 360f)
    val dist = r / half * pad
    return (center + dir.normalized() * dist) to center
}

// -- Tubes ---------------------------------------------------------------------------------

/** Catmull-Rom curve through [pts] with clamped ends, sampled at [segments] + 1 points. */
internal fun catmullRom(pts: List<V3>, segments: Int): List<V3> {
    if (pts.size < 2) return pts
    val n = pts.size
    fun p(i: Int) = pts[i.coerceIn(0, n - 1)]
    val out = ArrayList<V3>(segments + 1)
    for (s in 0..segments) {
        // Maps sample s onto parameter 0..n-1; seg is clamped so the final sample lands at u=1.
        val t = s.toFloat() / segments * (n - 1)
        val seg = t.toInt().coerceAtMost(n - 2)
        val u = t - seg
        // Out-of-range indices repeat the end points, which clamps the curve ends.
        val p0 = p(seg - 1); val p1 = p(seg); val p2 = p(seg + 1); val p3 = p(seg + 2)
        val u2 = u * u; val u3 = u2 * u
        val v = (p1 * 2f + (p2 - p0) * u +
                (p0 * 2f - p1 * 5f + p2 * 4f - p3) * u2 +
                (p1 * 3f - p0 - p2 * 3f + p3) * u3) * 0.5f
        out.add(v)
    }
    return out
}

/**
 * Triangle tube of [radius] around a Catmull-Rom curve through [points]; each quad wall is
 * split into two triangles. Each ring's frame is carried over from the previous ring.
 */
internal fun tubeGeometry(points: List<V3>, radius: Float, radial: Int = 6): TubeGeometry {
    // At least 8 segments, so even two points give 9 rings.
    val rings = catmullRom(points, maxOf(8, points.size * 2))
    val count = rings.size
    val pos = FloatArray(count * radial * 3)
    val nrm = FloatArray(count * radial * 3)
    var lo = V3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE)
    // Starts at minus the maximum so the first vertex always raises it.
    var hi = -lo
    var tNorm = V3(0f, 1f, 0f)    // previous ring frame (parallel transport)
    var oPos = 0
    var oNrm = 0
    for ((i, c) in rings.withIndex()) {
        val t = (rings[(i + 1).coerceAtMost(count - 1)] -
            rings[(i - 1).coerceAtLeast(0)]).let {
            // Coincident neighbours give a zero tangent; fall back to +Z.
            if (it.length < 1e-7f) V3(0f, 0f, 1f) else it
        }.normalized()
        // Reject the tangent component so the frame stays perpendicular.
        tNorm = (tNorm - t * tNorm.dot(t)).let { if (it.length < 1e-4f) {
            // Old frame nearly parallel to the tangent; pick an axis not close to it.
            val a = if (kotlin.math.abs(t.x) < 0.9f) V3(1f, 0f, 0f) else V3(0f, 1f, 0f)
            (a - t * a.dot(t))
        } else it }.normalized()
        val bit = t.cross(tNorm)
        for (k in 0 until radial) {
            val ang = (k.toFloat() / radial) * 2f * Math.PI.toFloat()
            val n = tNorm * cos(ang) + bit * sin(ang)
            val q = c + n * radius
            pos[oPos++] = q.x; pos[oPos++] = q.y; pos[oPos++] = q.z
            nrm[oNrm++] = n.x; nrm[oNrm++] = n.y; nrm[oNrm++] = n.z
            lo = V3.min(lo, q); hi = V3.max(hi, q)
        }
    }
    // Each ring pair gives radial quads of two triangles; k+1 wraps to close the tube, ends stay
    // open.
    val tris = IntArray((count - 1) * radial * 6)
    var o = 0
    for (i in 0 until count - 1) {
        for (k in 0 until radial) {
            val a = i * radial + k
            val b = i * radial + (k + 1) % radial
            val cc = a + radial
            val d = b + radial
            tris[o++] = a; tris[o++] = cc; tris[o++] = b
            tris[o++] = b; tris[o++] = cc; tris[o++] = d
        }
    }
    return TubeGeometry(pos, nrm, tris, lo, hi)
}

/** Shortest-arc unit quaternion [x, y, z, w] mapping +Z onto the unit normal [nx, ny, nz]. */
internal fun normalToQuat(nx: Float, ny: Float, nz: Float): FloatArray {
    // half-vector shortest arc from +Z: q = normalize(cross(from, to) + (1 + dot)), dot = nz.
    if (nz < -0.9999f) return floatArrayOf(1f, 0f, 0f, 0f) // 180 deg about X
    // With from=+Z, cross(from, to) is (-ny, nx, 0); near -Z this sum vanishes, hence the early
    // return.
    val qx = -ny
    val qy = nx
    val qz = 0f
    val qw = 1f + nz
    val n = sqrt(qx * qx + qy * qy + qz * qz + qw * qw)
    return floatArrayOf(qx / n, qy / n, qz / n, qw / n)
}
