package com.valbelio.paperbark.android

import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** With the demo extras the app opens unlocked on the clients tab, listing the demo clients. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class DemoStartTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun demoStartShowsTheDemoClients() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1"))
        screen.waitFor { screen.texts().any { "Alex Brown" in it } }
        assertTrue(screen.texts().any { "Sam Lee" in it })
        // A real tap opens the client.
        screen.tap("Alex Brown").waitForText("New treatment record")
    }
}
