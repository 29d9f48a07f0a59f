package com.valbelio.paperbark.android.settings

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

// Lays out its items in a column and lets the user drag one to a new position.
@Composable
private fun <T> ReorderableColumn(
    items: List<T>,
    key: (T) -> Any,
    onMove: (Int, Int) -> Unit,
    spacing: Dp = 0.dp,
    item: @Composable (index: Int, item: T, handle: Modifier, isDragging: Boolean) -> Unit,
) {
    // The gesture coroutine is keyed only by id, so it reads the latest list and callback through
    // these instead of restarting mid-drag.
    val stableItems by rememberUpdatedState(items)
    val stableOnMove by rememberUpdatedState(onMove)
    val heights = remember { mutableMapOf<Any?, Int>() }
    var draggedKey by remember { mutableStateOf<Any?>(null) }
    var draggedOffset by remember { mutableFloatStateOf(0f) }
    val spacingPx = with(LocalDensity.current) { spacing.toPx() }
    val haptic = LocalHapticFeedback.current
    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
        items.forEachIndexed { index, value ->
            val id = key(value)
            val active = draggedKey == id
            val rawOffset = if (active) draggedOffset else 0f
            val offset by animateFloatAsState(
                targetValue = rawOffset,
                animationSpec = if (active) snap() else spring(
                    stiffness = Spring.StiffnessMediumLow,
                ),
                label = "reorder",
            )
            key(id) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .onSizeChanged { heights[id] = it.height }
                        .zIndex(if (active) 1f else 0f)
                        .graphicsLayer { translationY = offset },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Dragging the handle moves the item past a neighbour once it has
                    // covered half of that neighbour's height plus the spacing.
                    val handle = Modifier.pointerInput(id) {
                        awaitEachGesture {
                            // The drag starts even if content under the handle already consumed
                            // the press.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // Only one item drags at a time, so a second pointer on another handle
                            // does not take over.
                            if (draggedKey == null) {
                                draggedKey = id
                                draggedOffset = 0f
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            try {
                                drag(down.id) { pointer ->
                                    val delta = pointer.positionChange().y
                                    pointer.consume()
                                    // Events are still consumed for a gesture that does not own
                                    // the drag, but they move nothing.
                                    if (draggedKey != id) return@drag
                                    draggedOffset += delta
                                    // The index is looked up again on every event because earlier
                                    // moves in the same drag have already reordered the list.
                                    val from = stableItems.indexOfFirst { key(it) == id }
                                    if (from < 0) return@drag
                                    var current = from
                                    var traveled = 0f
                                    if (delta < 0f) {
                                        while (current > 0) {
                                            val neighborHeight =
                                                heights[key(stableItems[current - 1])] ?: break
                                            val step = neighborHeight + spacingPx
                                            // A move happens once the item covers half a step.
                                            // With a 100px neighbour and 8px spacing, that is past
                                            // -54px upward.
                                            if (draggedOffset - traveled > -step / 2f) break
                                            traveled -= step
                                            current -= 1
                                        }
                                    } else {
                                        while (current < stableItems.lastIndex) {
                                            val neighborHeight =
                                                heights[key(stableItems[current + 1])] ?: break
                                            val step = neighborHeight + spacingPx
                                            if (draggedOffset - traveled < step / 2f) break
                                            traveled += step
                                            current += 1
                                        }
                                    }
                                    if (current != from) {
                                        // Subtracting the distance just travelled keeps the item
                                        // under the finger once it takes its new slot. For
                                        // example, passing a 100px neighbour with 8px spacing
                                        // subtracts 108.
                                        draggedOffset -= traveled
                                        stableOnMove(from, current)
                                    }
                                }
                            } finally {
                                // This also runs when the gesture is cancelled. It clears the key
                                // only if this item still owns the drag.
                                if (draggedKey == id) draggedKey = null
                                draggedOffset = 0f
                            }
                        }
                    }
                    item(index, value, handle, active)
                }
            }
        }
    }
}

/**
 * Indices outside the list leave it unchanged. Otherwise a swapped copy is returned.
 */
private fun <T> List<T>.swap(first: Int, second: Int): List<T> =
    if (first in indices && second in indices) {
        toMutableList().also { it[first] = it[second].also { _ -> it[second] = it[first] } }
    } else {
        this
    }
