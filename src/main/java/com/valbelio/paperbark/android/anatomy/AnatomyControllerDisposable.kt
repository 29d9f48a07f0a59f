package com.valbelio.paperbark.android.anatomy

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Destroys the current controller, if any, when the effect leaves the composition. */
internal class AnatomyControllerDisposable(
    private val controllerState: MutableState<AnatomyController?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the state at dispose time, so it destroys whichever controller is current; null
        // skips.
        controllerState.value?.dispose()
    }
}
