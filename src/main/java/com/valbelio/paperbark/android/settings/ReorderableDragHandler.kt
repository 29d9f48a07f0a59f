package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drives a reorderable list's drag gestures for the item whose key is [k]. Once the
 * drag has moved more than half of a neighbour's height plus spacing, the item is
 * swapped with that neighbour through [latestMove].
 */
class ReorderableDragHandler<T : Any>(
    private val k: Any,
    private val haptics: HapticFeedback,
    private val dragKey: MutableState<Any?>,
    private val dragOffset: MutableFloatState,
    private val latestItems: State<List<T>>,
    private val heights: Map<Any, Int>,
    private val key: (T) -> Any,
    private val spacingPx: Float,
    private val latestMove: State<(Int, Int) -> Unit>,
) : PointerInputEventHandler {
    @Suppress("LongMethod")
    override suspend fun PointerInputScope.invoke() {
        // End and cancel both clear the key and offset, so no item stays drawn displaced.
        detectDragGestures(
            onDragStart = { _ ->
                dragKey.value = k
                dragOffset.floatValue = 0f
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            },
            onDragEnd = { dragKey.value = null; dragOffset.floatValue = 0f },
            onDragCancel = { dragKey.value = null; dragOffset.floatValue = 0f },
            onDrag = { change, offset ->
                change.consume()
                dragOffset.floatValue += offset.y
                // Read the current list, not a captured snapshot: a capture goes stale
                // the moment the item above is swapped under the gesture.
                val current = latestItems.value
                val index = current.indexOfFirst { key(it) == k }
                if (index < 0) return@detectDragGestures
                when {
                    // At most one swap happens per drag event; a fast drag catches up over later
                    // events.
                    dragOffset.floatValue > 0f && index < current.lastIndex -> {
                        // A neighbour with no measured height counts as 0, so the step is only the
                        // spacing.
                        val neighbourHeight = heights[key(current[index + 1])] ?: 0
                        val step = neighbourHeight + spacingPx
                        if (dragOffset.floatValue > step / 2) {
                            latestMove.value(index, index + 1)
                            // Subtracting the step keeps the item under the finger after the swap.
                            // With a neighbour 100px tall and 8px spacing, the step is 108 and the
                            // swap fires past 54; an offset of 60 becomes -48 from the new slot.
                            dragOffset.floatValue -= step
                        }
                    }
                    dragOffset.floatValue < 0f && index > 0 -> {
                        val neighbourHeight = heights[key(current[index - 1])] ?: 0
                        val step = neighbourHeight + spacingPx
                        if (-dragOffset.floatValue > step / 2) {
                            latestMove.value(index, index - 1)
                            dragOffset.floatValue += step
                        }
                    }
                }
            },
        )
    }
}
