package com.valbelio.paperbark.android

import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app starts as Android starts it, passes the update gate against the policy stand-in, and shows its first screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class MainActivityTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun freshStartAsksForAnEncryptionPassword() {
        Screen.launch().waitForText("Set an encryption password")
    }

    @Test
    fun demoStartShowsTheDemoClients() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1"))
        screen.waitFor { screen.texts().any { "Alex" in it } }
        assertTrue(screen.texts().any { "Sam" in it })
    }
}
