/*
 * Tests UpdatePolicies.evaluate on documents built by policy, which gives the empty, macos,
 * android and windows keys the same minimum version and install URL. Each result is read as
 * (allowed, updateRequired, unavailable). A version equal to or above the minimum is allowed; one
 * below it requires an update.
 */
package com.valbelio.paperbark.updates

import org.junit.Assert.assertEquals
import org.junit.Test

class UpdatePoliciesTest {
    private fun policy(minimum: String, installUrl: String = "https://play.google.com/store/apps/details?id=x"): String {
        val platforms = listOf("", "macos", "android", "windows").joinToString(",") {
            """"$it":{"minimumVersion":"$minimum","installUrl":"$installUrl"}"""
        }
        return """{"schema":1,"platforms":{$platforms}}"""
    }

    private fun UpdateCheck.answer() = Triple(allowed, updateRequired, unavailable)

    @Test
    fun `versions compare component by component`() {
        // 1.0.10 is newer than 1.0.9, though it sorts before it as text.
        assertEquals(Triple(true, false, false), UpdatePolicies.evaluate("android", "1.0.10", policy("1.0.9")).answer())
        assertEquals(Triple(true, false, false), UpdatePolicies.evaluate("android", "1.0.2", policy("1.0.2")).answer())
        assertEquals(Triple(false, true, false), UpdatePolicies.evaluate("android", "1.0.2", policy("1.1.0")).answer())
    }

    @Test
    fun `an unreadable version or untrusted document is unavailable`() {
        // A two-part version, an install URL over plain http, or a body that is not JSON each make
        // the answer unavailable.
        assertEquals(Triple(false, false, true), UpdatePolicies.evaluate("android", "1.0", policy("1.0.0")).answer())
        assertEquals(Triple(false, false, true), UpdatePolicies.evaluate("android", "1.0.2", policy("1.0.0", "http://play.google.com/x")).answer())
        assertEquals(Triple(false, false, true), UpdatePolicies.evaluate("android", "1.0.2", "not json").answer())
    }
}
