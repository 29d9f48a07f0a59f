package com.valbelio.paperbark.android.anatomy

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp

/**
 * Animates the poster's scale and offset from their start values to their
 * targets over 450 ms with [FastOutSlowInEasing].
 */
suspend fun animatePoster(
    fromScale: Float,
    toScale: Float,
    fromOffset: Offset,
    toOffset: Offset,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    // A single 0→1 progress drives both values, so scale and offset stay in step and land on their
    // targets together.
    animate(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = tween(450, easing = FastOutSlowInEasing),
    ) { t, _ ->
        scale.value = fromScale + (toScale - fromScale) * t
        // Scale uses the same linear blend as lerp, so both follow the one eased curve.
        offset.value = lerp(fromOffset, toOffset, t)
    }
}
