package com.valbelio.paperbark.android.anatomy

import androidx.compose.runtime.DisposableEffectResult

/** Disposes the poster state when the effect leaves the composition. */
internal class AnatomyPosterDisposable(private val poster: PosterState) : DisposableEffectResult {
    /**
     * Uses the poster captured at construction; nothing is read from composition here.
     */
    override fun dispose() { poster.dispose() }
}
