package com.valbelio.paperbark.android

import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not one of the tests: run it with -Dtest=AppStart). Starts the app with the
 * launch extras in -Dpb.extras (KEY=value,KEY=value), prints the texts on the screen it reached and saves a
 * screenshot to -Dpb.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class AppStart {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun start() {
        val extras = System.getProperty("pb.extras").orEmpty().split(',').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val screen = Screen.launch(extras)
        // Settled once the screen has shown the same texts for five seconds.
        var shown = emptyList<String>()
        var since = System.currentTimeMillis()
        screen.waitFor(120) {
            if (screen.texts() != shown) { shown = screen.texts(); since = System.currentTimeMillis() }
            shown.isNotEmpty() && System.currentTimeMillis() - since > 5_000
        }
        println(screen.texts().joinToString("\n", "Screen:\n"))
        screen.screenshot(File(System.getProperty("pb.screenshot") ?: "target/start.png"))
    }
}
