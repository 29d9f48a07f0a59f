/*
 * Makes the Robolectric biometric service report strong biometrics, opens the app with PB_TAB set
 * to 3, and flips the fingerprint switch twice. After each tap it reads the switch's toggle state
 * from the Compose semantics tree.
 */
package com.valbelio.paperbark.android.settings

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.valbelio.paperbark.android.Screen
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Settings' fingerprint switch shows whether the key is remembered after each tap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2400dp")
class FingerprintSwitchTest {
    companion object {
        @JvmStatic @BeforeClass fun host() = Screen.hostSettings()
    }

    @Test
    fun theSwitchFollowsEachTap() {
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        // The shadowed manager is set to report that strong biometric authentication can be used,
        // before the app is launched and reads it.
        Shadow.extract<ShadowBiometricManager>(biometrics).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val screen = Screen.launch(mapOf("PB_DEMO" to "1", "PB_NO_LOCK" to "1", "PB_TAB" to "3"))
        screen.waitForText("Unlock with your fingerprint")
        // The fingerprint switch is the first on the page.
        fun fingerprint() = screen.nodes().first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsProperties.ToggleableState]
        assertEquals(ToggleableState.Off, fingerprint())
        screen.toggle()
        // waitFor polls instead of asserting at once, because the new state may appear only after
        // the work started by the tap finishes.
        screen.waitFor { fingerprint() == ToggleableState.On }
        screen.toggle()
        screen.waitFor { fingerprint() == ToggleableState.Off }
    }
}
