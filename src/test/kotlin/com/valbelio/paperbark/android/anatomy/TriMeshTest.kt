package com.valbelio.paperbark.android.anatomy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class TriMeshTest {
    // Two unit squares facing +Z, one at z = 0 and one in front of it at z = 1.
    private val mesh = TriMesh(
        floatArrayOf(
            0f, 0f, 0f, 1f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f,
            0f, 0f, 1f, 1f, 0f, 1f, 1f, 1f, 1f, 0f, 1f, 1f,
        ),
        intArrayOf(0, 1, 2, 0, 2, 3, 4, 5, 6, 4, 6, 7),
    )

    @Test
    fun pickTakesTheNearestSurfaceWithItsNormalFacingTheRay() {
        val front = mesh.intersect(Ray(V3(0.25f, 0.5f, 5f), V3(0f, 0f, -1f)))
        assertNotNull(front)
        assertEquals(4f, front!!.t, 1e-5f)
        assertEquals(V3(0.25f, 0.5f, 1f), front.point)
        assertEquals(V3(0f, 0f, 1f), front.normal)

        // From behind, the square at z = 0 is nearer and the normal turns to face the ray.
        val back = mesh.intersect(Ray(V3(0.5f, 0.25f, -3f), V3(0f, 0f, 1f)))
        assertEquals(3f, back!!.t, 1e-5f)
        assertEquals(-1f, back.normal.z, 1e-6f)
    }

    @Test
    fun pickMissesBesideTheMeshAndBehindTheOrigin() {
        assertNull(mesh.intersect(Ray(V3(1.5f, 0.5f, 5f), V3(0f, 0f, -1f))))
        // Pointing away from the mesh: the bounds lie behind the origin.
        assertNull(mesh.intersect(Ray(V3(0.5f, 0.5f, 5f), V3(0f, 0f, 1f))))
    }
}
