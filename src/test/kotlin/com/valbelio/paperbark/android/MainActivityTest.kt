package com.valbelio.paperbark.android

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app starts as Android starts it, passes the update gate against the policy stand-in, and shows its first
 * screen. One start a class: Compose's main dispatcher does not outlive the first test's looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class MainActivityTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun freshStartAsksForAnEncryptionPasswordAndShowsTheRecoveryCode() {
        val screen = Screen.launch().waitForText("Set an encryption password")
        screen.type(0, "correct horse battery").type(1, "correct horse battery")
            .toggle().tap("Set password")
        screen.waitFor(60) { screen.texts().any { "Your recovery code" in it } }
    }
}
