/*
 * Launches the app with PB_DEMO and PB_NO_LOCK set, goes from a client's name through Start intake
 * and Fill in now into the intake form, pages to its end and checks that the saved record is named
 * on the client screen.
 */
package com.valbelio.paperbark.android.records

import com.valbelio.paperbark.android.Screen
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** "Start intake" → "Fill in now" opens the page-by-page intake form, and Finish saves the record. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
class IntakeScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun anIntakeFilledInNowGoesPageByPageAndIsSaved() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1"))
        screen.waitForText("Sam Lee").tap("Sam Lee").waitForText("Start intake").tap("Start intake")
        screen.waitForText("Fill in now").tap("Fill in now").waitForText("1 of 4")
        // Each Next must show the next counter before the following tap, so the loop checks pages
        // 2, 3 and 4 in order and leaves the form on its last page, where Finish appears.
        for (page in 2..4) screen.tap("Next").waitForText("$page of 4")
        screen.tap("Finish").waitForText("Intake saved")
        screen.tap("Done").waitForText("Filled in with Sam")
    }
}
