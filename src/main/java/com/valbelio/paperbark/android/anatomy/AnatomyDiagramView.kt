package com.valbelio.paperbark.android.anatomy

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.valbelio.paperbark.domain.MuscleMark

private val inkA = Color(0xFF2B2622)
private val mutedA = Color(0xFF6B625A)
private val line = Color(0xFFD9CFC4)
private val panel = Color(0xFFFFFCF8)

// The focus sheet slides up from the bottom edge while fading in, and back down while fading out.
private val riseIn = slideInVertically(tween(300)) { it } +
    fadeIn(tween(300))
private val sinkOut = slideOutVertically(tween(300)) { it } +
    fadeOut(tween(300))

/**
 * A two-mode anatomy diagram: a 3D muscle figure or a flat body chart (default).
 * Both modes edit the same marks.
 */
@Composable
fun AnatomyDiagramView(
    marks: List<MuscleMark>,
    readOnly: Boolean = false,
    ref: AnatomyDiagramRef? = null,
    onMarksChanged: (List<MuscleMark>) -> Unit,
) {
    val context = LocalContext.current
    var threeD by remember { mutableStateOf(false) }
    // A change of readOnly builds a fresh PosterState. The effects keyed on `poster` then re-push
    // marks, headroom and the callback, and the old state is disposed.
    val poster = remember(context, readOnly) { PosterState(context, readOnly) }
    // The callbacks installed once below read this, so they always reach the newest onMarksChanged
    // without being reinstalled.
    val latestOnMarksChanged by rememberUpdatedState(onMarksChanged)
    var controller by remember { mutableStateOf<AnatomyController?>(null) }

    // Measured headroom: the toolbar above the figure and the focus panel
    // below it. 0 until measured.
    var toolbarHeight by remember { mutableIntStateOf(0) }
    var panelHeight by remember { mutableIntStateOf(0) }

    // Bridge `ref.focus()` to whichever mode is visible. Re-keyed on the
    // dependencies so it re-registers after a mode switch re-instantiates `controller`.
    LaunchedEffect(ref, threeD, controller, poster) {
        // The lambda captures `threeD` as it was at launch, which is why this effect is keyed on
        // it.
        ref?.setFocus { name ->
            if (threeD) controller?.focus(name) else poster.focus(name)
        }
    }

    // Echo the current target name into the ref, but only when it actually changes.
    val focusedName = if (threeD) controller?.focusedName else poster.focused
    LaunchedEffect(ref, focusedName) {
        ref?.focusedName = focusedName
        // The sheet's last measured height would otherwise stay in effect after it animates away,
        // keeping space reserved below the figure.
        if (focusedName == null) panelHeight = 0
    }

    // Hand the measured headroom to both bodies.
    LaunchedEffect(toolbarHeight, panelHeight, controller, poster) {
        poster.toolbarHeight = toolbarHeight
        poster.panelHeight = panelHeight
        controller?.setBand(toolbarHeight, panelHeight)
    }

    DisposableEffect(poster) { onDispose { poster.dispose() } }

    // Keyed on Unit, so this runs only when the view leaves composition, and it disposes whichever
    // controller exists at that time.
    DisposableEffect(Unit) {
        onDispose { controller?.dispose() }
    }

    // Forward poster edits to the latest callback.
    LaunchedEffect(poster) {
        poster.onMarksChanged = { latestOnMarksChanged(it) }
    }

    // Push authoritative marks into whichever body is live, except echoes.
    LaunchedEffect(marks, threeD, controller, poster) {
        val c = controller
        if (threeD && c != null) {
            // Marks equal to what the controller last emitted are its own edit coming back through
            // the caller, so they are not reapplied.
            if (marks != c.lastEmitted) c.apply(marks, false)
        } else {
            poster.apply(marks)
        }
    }

    LaunchedEffect(threeD, readOnly) {
        if (threeD) {
            // The controller is built only on the first switch into 3D. Switching back only
            // deactivates it, so the same instance and its scene are reused on the next switch.
            val c = controller ?: AnatomyController(context).also { controller = it }
            c.readOnly = readOnly
            c.onMarksChanged = { latestOnMarksChanged(it) }
            c.active = true
            // Setting `controller` above re-runs the marks effect, but this push covers the case
            // where the controller already existed.
            c.apply(marks, false)
        } else {
            controller?.active = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFEFE9E0))) {
        val c = controller
        // For the first frame after enabling 3D, `controller` is still null, so the body chart
        // keeps showing until the effect creates it.
        if (threeD && c != null) {
            AndroidView(factory = { c.surfaceView }, modifier = Modifier.fillMaxSize())
            CalloutLayer(c.callouts) { c.focus(it) }
            // The focus sheet is docked at the bottom edge.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.weight(1f))
                AnimatedVisibility(
                    visible = c.focusedName != null,
                    enter = riseIn,
                    exit = sinkOut,
                ) {
                    // Measured so the camera knows the headroom below the figure.
                    Box(modifier = Modifier.onSizeChanged { panelHeight = it.height }) {
                        if (c.drawing) {
                            DrawBar(
                                canUndo = c.focusedStrokeCount > 0,
                                canRedo = c.canRedoStroke,
                                onUndo = { c.undoStroke() },
                                onRedo = { c.redoStroke() },
                                onDone = { c.draw(false) },
                            )
                        } else {
                            FocusPanel3D(controller = c, readOnly = readOnly)
                        }
                    }
                }
            }
            when {
                // Loading is checked first, so the error text appears only once loading has
                // finished.
                c.loading -> Status(this, "Loading model…")
                c.loadError != null -> Status(this, "Model unavailable. Switch off 3D to use the body chart.")
            }
        } else {
            StaticFigureView(
                state = poster,
            )
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.weight(1f))
                AnimatedVisibility(
                    visible = poster.focused != null,
                    enter = riseIn,
                    exit = sinkOut,
                ) {
                    Box(modifier = Modifier.onSizeChanged { panelHeight = it.height }) {
                        if (poster.drawing) {
                            DrawBar(
                                canUndo = poster.focusedMark?.strokes?.isNotEmpty() == true,
                                canRedo = poster.redoStrokes.isNotEmpty(),
                                onUndo = { poster.undoStroke() },
                                onRedo = { poster.redoStroke() },
                                onDone = { poster.draw(false) },
                            )
                        } else {
                            FocusPanelPoster(state = poster)
                        }
                    }
                }
            }
        }

        // The toolbar is drawn last so it sits above the figure and sheet. It gets the controller
        // only in 3D mode.
        Toolbar(threeD = threeD, controller = if (threeD) c else null, poster = poster, modifier = Modifier.onSizeChanged { toolbarHeight = it.height }, onToggle3D = { threeD = it })
    }
}
