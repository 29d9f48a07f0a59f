/*
 * Types into the first text field on the settings tab and waits until the saved practitioner name
 * matches. It then holds the store's mutation gate through reflection while two more keys are
 * typed. The field must show them before any save can pass, and the saved name catches up once the
 * gate is released.
 */
package com.valbelio.paperbark.android.settings

import com.valbelio.paperbark.android.PaperbarkApp
import com.valbelio.paperbark.android.Screen
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.store.StoreCore
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings' profile fields show each key as it is typed, however long its save takes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class ProfileFieldsTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun aProfileFieldKeepsEachKeyTypedWhileItsSavesWait() {
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1", "PB_TAB" to "3"))
        screen.waitForText("Your name").type(0, "Ada")
        // The app's private edits field is read by reflection so the test can watch the saved
        // settings.
        val edits = PaperbarkApp::class.java.getDeclaredField("edits").apply { isAccessible = true }
            .get(RuntimeEnvironment.getApplication()) as RecordEdits
        screen.waitFor { edits.settings.value.practitionerName == "Ada" }
        // The store's writes wait behind its gate, as behind a slow disk, while two more keys are typed.
        val gate = StoreCore::class.java.getDeclaredField("mutationGate").apply { isAccessible = true }
            .get(edits.persistedStore) as Mutex
        // tryLock must succeed at once. If a save still held the gate, check stops the test here
        // instead of letting it race that save.
        check(gate.tryLock())
        screen.keys(0, " L")
        assertTrue(screen.texts().toString(), "Ada L" in screen.texts())
        // Releasing the gate lets the waiting writes through, so the stored name reaches Ada L.
        gate.unlock()
        screen.waitFor { edits.settings.value.practitionerName == "Ada L" }
    }
}
