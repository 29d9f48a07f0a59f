/*
 * Holds a triangle mesh as a flat xyz position array and a triangle-list index array, with
 * axis-aligned bounds worked out once at construction. Ray picking runs in two stages: intersect
 * first calls hitsBounds as a cheap reject, then runs Möller–Trumbore on every triangle, keeping
 * the nearest hit and a unit normal turned to face the ray. nearestVertex is a separate linear
 * search over the positions.
 */
package com.valbelio.paperbark.android.anatomy

import kotlin.math.abs

/**
 * A triangle mesh: vertex positions, a triangle-list index buffer, its
 * axis-aligned bounds and a ray–triangle pick.
 */
internal class TriMesh(
    val positions: FloatArray, // xyz xyz …
    val indices: IntArray,     // triangle-list vertex indices
) {
    val min: V3
    val max: V3

    /**
     * Bounds are gathered one xyz triple at a time; with no positions, min keeps Float.MAX_VALUE
     * and max keeps -Float.MAX_VALUE.
     */
    init {
        var loX = Float.MAX_VALUE
        var loY = Float.MAX_VALUE
        var loZ = Float.MAX_VALUE
        var hiX = -Float.MAX_VALUE
        var hiY = -Float.MAX_VALUE
        var hiZ = -Float.MAX_VALUE
        var i = 0
        while (i < positions.size) {
            val x = positions[i]; val y = positions[i + 1]; val z = positions[i + 2]
            if (x < loX) loX = x
            if (y < loY) loY = y
            if (z < loZ) loZ = z
            if (x > hiX) hiX = x
            if (y > hiY) hiY = y
            if (z > hiZ) hiZ = z
            i += 3
        }
        min = V3(loX, loY, loZ)
        max = V3(hiX, hiY, hiZ)
    }

    val center: V3 get() = (min + max) * 0.5f

    /**
     * Integer division, so any partial trailing triple is not counted as a vertex.
     */
    val vertexCount: Int get() = positions.size / 3

    fun vertex(i: Int): V3 =
        V3(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2])

    /** Cheap broad-phase: does the ray graze the mesh's axis-aligned bounds? */
    fun hitsBounds(r: Ray): Boolean {
        // Slab test: each axis gives an entry and exit t, and the running interval is narrowed to
        // their overlap. Example: origin (0,0,-5), direction (0,0,1) and z bounds -1..1 give t
        // from 4 to 6 on that axis.
        val o = floatArrayOf(r.origin.x, r.origin.y, r.origin.z)
        val d = floatArrayOf(r.direction.x, r.direction.y, r.direction.z)
        val lo = floatArrayOf(min.x, min.y, min.z)
        val hi = floatArrayOf(max.x, max.y, max.z)
        var tMin = -Float.MAX_VALUE
        var tMax = Float.MAX_VALUE
        for (axis in 0..2) {
            val inv = 1f / d[axis]
            var t1 = (lo[axis] - o[axis]) * inv
            var t2 = (hi[axis] - o[axis]) * inv
            if (t1 > t2) { val s = t1; t1 = t2; t2 = s }
            if (t1 > tMin) tMin = t1
            if (t2 < tMax) tMax = t2
        }
        // A box wholly behind the origin fails; an origin inside the box has tMin < 0, so only
        // tMax ≥ 0 is required.
        return tMax >= maxOf(tMin, 0f)
    }

    /** Nearest ray–triangle hit, or null. */
    fun intersect(r: Ray): Hit? {
        if (!hitsBounds(r)) return null
        var bestT = Float.MAX_VALUE
        var bestNormal: V3? = null
        var i = 0
        // A trailing group of fewer than three indices is skipped.
        while (i + 2 < indices.size) {
            val ai = indices[i] * 3
            val bi = indices[i + 1] * 3
            val ci = indices[i + 2] * 3
            i += 3
            val ax = positions[ai]; val ay = positions[ai + 1]; val az = positions[ai + 2]
            val e1x = positions[bi] - ax; val e1y = positions[bi + 1] - ay; val e1z = positions[bi + 2] - az
            val e2x = positions[ci] - ax; val e2y = positions[ci + 1] - ay; val e2z = positions[ci + 2] - az
            // Möller–Trumbore
            val px = r.direction.y * e2z - r.direction.z * e2y
            val py = r.direction.z * e2x - r.direction.x * e2z
            val pz = r.direction.x * e2y - r.direction.y * e2x
            val det = e1x * px + e1y * py + e1z * pz
            // A near-zero determinant means the ray runs parallel to the triangle's plane.
            if (abs(det) < 1e-9f) continue
            val invDet = 1f / det
            val tvx = r.origin.x - ax; val tvy = r.origin.y - ay; val tvz = r.origin.z - az
            val u = (tvx * px + tvy * py + tvz * pz) * invDet
            if (u < 0f || u > 1f) continue
            val qx = tvy * e1z - tvz * e1y
            val qy = tvz * e1x - tvx * e1z
            val qz = tvx * e1y - tvy * e1x
            val v = (r.direction.x * qx + r.direction.y * qy + r.direction.z * qz) * invDet
            if (v < 0f || u + v > 1f) continue
            val t = (e2x * qx + e2y * qy + e2z * qz) * invDet
            // Drops hits at or behind the origin, including a ray cast from a point on the surface
            // itself, and any hit no nearer than the best so far.
            if (t <= 1e-5f || t >= bestT) continue
            bestT = t
            var n = V3(
                e1y * e2z - e1z * e2y,
                e1z * e2x - e1x * e2z,
                e1x * e2y - e1y * e2x,
            ).normalized()
            // The cross-product normal follows the triangle's winding, so it is flipped to point
            // back toward the ray origin.
            if (n.dot(r.direction) > 0f) n = -n // orient against the ray
            bestNormal = n
        }
        // Null when no triangle passed every test.
        val normal = bestNormal ?: return null
        return Hit(bestT, r.origin + r.direction * bestT, normal)
    }

    /**
     * Compares squared distances to skip the square root; returns the query point itself when the
     * mesh has no vertices.
     */
    fun nearestVertex(to: V3): V3 {
        var best: V3 = to
        var bestD = Float.MAX_VALUE
        val n = vertexCount
        for (i in 0 until n) {
            val v = vertex(i)
            val d = (v - to).dot(v - to)
            if (d < bestD) { bestD = d; best = v }
        }
        return best
    }
}
