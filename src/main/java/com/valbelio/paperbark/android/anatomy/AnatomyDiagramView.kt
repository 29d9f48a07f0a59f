/*
 * Draws an anatomy diagram that switches between a flat body chart (the default) and a 3D figure
 * run by an `AnatomyController`, both showing and editing the same list of `MuscleMark`s. The
 * chart's `PosterState` exists from the start, while the controller is created only the first time
 * 3D is turned on and is then kept, active or inactive, until the view leaves composition. Marks
 * flow in through `apply` on whichever body is live, and edits flow back out through each body's
 * `onMarksChanged` to the caller's `onChange`. The toolbar and focus sheet are measured and their
 * heights handed to both bodies as headroom, and an optional `AnatomyDiagramRef` forwards focus
 * requests and reports the focused muscle name.
 */
package com.valbelio.paperbark.android.anatomy

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.valbelio.paperbark.android.ui.components.PbMenu
import com.valbelio.paperbark.android.ui.components.PbMenuItem
import com.valbelio.paperbark.android.ui.components.PbSegmented
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.MuscleMark
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shared palette for text, secondary text, hairline borders and panel fill, used by every
 * composable below.
 */
private val inkA = Color(0xFF2B2622)
private val mutedA = Color(0xFF6B625A)
private val line = Color(0xFFD9CFC4)
private val panel = Color(0xFFFFFCF8)

// The focus sheet slides up from the bottom edge while fading in, and back down while fading out.
private val riseIn = slideInVertically(tween(300)) { it } +
    fadeIn(tween(300))
/**
 * In both specs the `{ it }` lambda sets the offset to the sheet's full height, so it starts and
 * ends entirely below its slot.
 */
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
    onChange: (List<MuscleMark>) -> Unit,
) {
    val context = LocalContext.current
    // Starts false, so the body chart is shown until the user taps the 3D toggle.
    var threeD by remember { mutableStateOf(false) }
    // Keyed on readOnly, so changing readOnly builds a fresh chart state; the
    // `DisposableEffect(poster)` below disposes the one it replaces.
    val poster = remember(context, readOnly) { PosterState(context, readOnly) }
    // Callbacks installed once inside effects call through this holder, so they always reach the
    // newest `onChange` without being reinstalled.
    val latestOnMarksChanged by rememberUpdatedState(onChange)
    // Null until 3D is first enabled; it is held in state so assigning it recomposes the view and
    // re-runs the effects keyed on it.
    var controller by remember { mutableStateOf<AnatomyController?>(null) }

    // Measured headroom: the toolbar above the figure and the focus panel
    // below it. 0 until measured.
    var toolbarHeight by remember { mutableIntStateOf(0) }
    var panelHeight by remember { mutableIntStateOf(0) }

    // Bridge `ref.focus()` to whichever mode is visible. Re-keyed on the
    // dependencies so it re-registers after a mode switch re-instantiates `controller`.
    LaunchedEffect(ref, threeD, controller, poster) {
        // The lambda captures the current threeD, controller and poster, which is why the effect
        // is keyed on all three; a stale lambda would route focus to the hidden body.
        ref?.focus = { name ->
            if (threeD) controller?.focus(name) else poster.focus(name)
        }
    }

    // Echo the current target name into the ref, but only when it actually changes.
    val focusedName = if (threeD) controller?.focusedName else poster.focused
    // Keyed on the name, so the ref is written only when the focused target changes, not on every
    // recomposition.
    LaunchedEffect(ref, focusedName) {
        ref?.focusedName = focusedName
        // Once the sheet has left, the panel's onSizeChanged no longer reports, so the headroom is
        // cleared here or the camera would keep reserving space for a panel that is gone.
        if (focusedName == null) panelHeight = 0
    }

    // Hand the measured headroom to both bodies.
    LaunchedEffect(toolbarHeight, panelHeight, controller, poster) {
        // Both bodies get the band: the chart through plain properties and the controller, once it
        // exists, through setBand.
        poster.toolbarHeight = toolbarHeight
        poster.panelHeight = panelHeight
        controller?.setBand(toolbarHeight, panelHeight)
    }

    DisposableEffect(poster) { onDispose { poster.dispose() } }

    DisposableEffect(Unit) {
        // Reads the controller at dispose time, so it disposes whichever controller was last
        // created, even one made long after this effect started.
        onDispose { controller?.dispose() }
    }

    // Forward poster edits to the latest callback.
    LaunchedEffect(poster) {
        poster.onMarksChanged = { latestOnMarksChanged(it) }
    }

    // Push authoritative marks into whichever body is live, except echoes.
    LaunchedEffect(marks, threeD, controller, poster) {
        // In 3D, marks equal to the controller's `lastEmitted` are its own edit coming back
        // through `onChange` and are skipped. The chart has no such check and always receives the
        // marks.
        val c = controller
        if (threeD && c != null) {
            if (marks != c.lastEmitted) c.apply(marks, false)
        } else {
            poster.apply(marks)
        }
    }

    LaunchedEffect(threeD, readOnly) {
        if (threeD) {
            // The controller is created on the first switch to 3D and reused afterwards. Setting
            // readOnly, the callback and active before apply means the first marks land in a fully
            // configured controller.
            val c = controller ?: AnatomyController(context).also { controller = it }
            c.readOnly = readOnly
            c.onMarksChanged = { latestOnMarksChanged(it) }
            c.active = true
            c.apply(marks, false)
        } else {
            // Switching back only deactivates the controller; it is not disposed, so returning to
            // 3D keeps its loaded model and layer settings.
            controller?.active = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFFEFE9E0))) {
        val c = controller
        // In the frame between toggling 3D on and the effect creating the controller, c is still
        // null, so the body chart keeps showing until the 3D surface is ready.
        if (threeD && c != null) {
            AndroidView(factory = { c.surfaceView }, modifier = Modifier.fillMaxSize())
            CalloutLayer(c.callouts) { c.focus(it) }
            // The focus sheet is docked at the bottom edge.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The weighted spacer takes all free height, which pushes the sheet to the bottom
                // edge of the figure.
                Spacer(Modifier.weight(1f))
                AnimatedVisibility(
                    visible = c.focusedName != null,
                    enter = riseIn,
                    exit = sinkOut,
                ) {
                    // Measured so the camera knows the headroom below the figure.
                    Box(modifier = Modifier.onSizeChanged { panelHeight = it.height }) {
                        // While drawing, the sheet shows the stroke undo and redo bar instead of
                        // the note panel; Done leaves drawing mode.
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
                // The status overlay is shown only while loading or after a load error; the error
                // text points the user back to the body chart.
                c.loading -> Status("Loading model…")
                c.loadError != null -> Status("Model unavailable. Switch off 3D to use the body chart.")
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
                    // Same measuring as in 3D mode: the height includes the panel's outer padding
                    // and feeds the poster's headroom.
                    Box(modifier = Modifier.onSizeChanged { panelHeight = it.height }) {
                        if (poster.drawing) {
                            // Undo is enabled while the focused mark has strokes, and redo while
                            // the chart holds undone strokes.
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

        // Placed last in the Box so it draws above the figure and the sheets. Its measured height
        // includes the 12 dp outer padding, since onSizeChanged comes before that padding in the
        // modifier chain.
        Toolbar(threeD = threeD, controller = if (threeD) c else null, poster = poster, modifier = Modifier.onSizeChanged { toolbarHeight = it.height }, onToggle3D = { threeD = it })
    }
}

// Top bar: in 3D mode with a controller it shows the layers menu and front/back
// switch, otherwise the plate layer switch; the 3D toggle sits at the end.
@Composable
private fun Toolbar(
    threeD: Boolean,
    controller: AnatomyController?,
    poster: PosterState,
    modifier: Modifier,
    onToggle3D: (Boolean) -> Unit,
) {
    // Whether the layers dropdown is open; it is local to the toolbar, so it is not kept across a
    // mode switch.
    var showLayers by remember { mutableStateOf(false) }

    Row(
        modifier.padding(12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(panel.copy(alpha = 0.92f))
            .border(1.dp, line, RoundedCornerShape(8.dp))
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (threeD && controller != null) {
            Box {
                PanelButton("Layers") { showLayers = true }
                PbMenu(showLayers, { showLayers = false }) {
                    // Each system's entry is checked only when its visibility is exactly true, and
                    // a tap flips it; a system missing from `visible` counts as hidden and is
                    // switched on.
                    AnatomySystem.entries.forEach { s ->
                        PbMenuItem(
                            s.label,
                            icon = if (controller.visible[s] == true) Icons.Default.Check else null,
                            onClick = { controller.setVisible(s, controller.visible[s] != true) },
                        )
                    }
                    Divider()
                    PbMenuItem(
                        "Isolate marked",
                        icon = if (controller.isolate) Icons.Default.Check else null,
                        onClick = { controller.isolateMarked(!controller.isolate) },
                    )
                }
            }
            // The segmented control shows Front when `lastViewSign` is positive and Back
            // otherwise, including zero.
            Box(Modifier.width(140.dp)) {
                PbSegmented(listOf("Front", "Back"), if (controller.lastViewSign > 0) "Front" else "Back") {
                    if (it == "Front") controller.showFront() else if (it == "Back") controller.showBack()
                }
            }
        } else {
            Box(Modifier.weight(1f)) {
                // The selected label is mapped back to its layer by matching text; a label with no
                // match is ignored.
                PbSegmented(PlateSet.Layer.entries.map { it.label }, poster.layer.label) { l ->
                    PlateSet.Layer.entries.firstOrNull { it.label == l }?.let { poster.showLayer(it) }
                }
            }
        }

        // In chart mode the layer switch already takes the free width, so this spacer is only
        // needed in 3D to push the toggle to the end.
        if (threeD) Spacer(Modifier.weight(1f))
        Box(
            Modifier.height(44.dp).clip(RoundedCornerShape(6.dp))
                .background(if (threeD) Color(0xFF3E8E5A) else panel)
                .border(1.dp, if (threeD) Color(0xFF3E8E5A) else line, RoundedCornerShape(6.dp))
                .clickable { onToggle3D(!threeD) }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) { Text("3D", color = if (threeD) Color.White else mutedA, style = PbFont.label) }
    }
}

@Composable
private fun Divider() {
    // A 1 dp hairline in the border colour that separates the system entries from the isolate
    // option in the layers menu.
    Box(Modifier.fillMaxWidth().height(1.dp).background(line))
}

@Composable
private fun CalloutLayer(callouts: List<AnatomyCallout>, onTap: (String) -> Unit) {
    // Callout pins arrive in pixels, while label sizes are set in dp, so everything is converted
    // to pixels with the current density before clamping.
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        val labelWidthPx = with(density) { 150.dp.toPx() }
        val gapPx = with(density) { 8.dp.toPx() }

        // Keep each pin far enough from the edges for its label to fit.
        val placed = callouts.filter { it.visible }.map { callout ->
            val pinX = if (callout.left) max(callout.pin.x, gapPx + labelWidthPx)
            else minOf(callout.pin.x, width - gapPx - labelWidthPx)
            // Vertically the pin is kept 80 dp below the top and 40 dp above the bottom. minY is
            // capped at maxY so coerceIn never gets a lower bound above its upper bound: with a
            // 100 px tall view at density 2, maxY is 20, minY becomes 20 and the pin sits at y 20.
            val maxY = (height - with(density) { 40.dp.toPx() }).coerceAtLeast(0f)
            val minY = min(with(density) { 80.dp.toPx() }, maxY)
            val pinY = callout.pin.y.coerceIn(minY, maxY)
            callout.copy(pin = Offset(pinX, pinY))
        }

        Canvas(Modifier.fillMaxSize()) {
            for (callout in placed) {
                // Leader lines run from the original anchor to the clamped pin, so a clamped label
                // stays joined to the point it names.
                drawLine(mutedA, callout.anchor, callout.pin, 1.2.dp.toPx())
                drawCircle(mutedA, 3.dp.toPx(), callout.anchor)
            }
        }
        for (callout in placed) {
            // A left-side label's right edge sits on the pin, and a right-side label's left edge
            // does.
            val x = if (callout.left) callout.pin.x - labelWidthPx else callout.pin.x
            // The lambda form of offset is read during layout, and the 18 dp lift roughly centres
            // a one-line label on the pin's height.
            Box(
                Modifier
                    .offset { IntOffset(x.roundToInt(), (callout.pin.y - with(density) { 18.dp.toPx() }).roundToInt()) }
                    .width(150.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(panel)
                    .border(1.dp, line, RoundedCornerShape(4.dp))
                    .clickable { onTap(callout.name) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Text(
                    callout.text,
                    style = PbFont.caption,
                    color = inkA,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun BoxScope.Status(s: String)
{
	// An extension on BoxScope so the message can align itself to the centre of the diagram's Box.
	Text(s, Modifier.align(Alignment.Center).clip(RoundedCornerShape(4.dp)).background(panel).padding(10.dp),
		color = inkA, style = PbFont.body)
}

/**
 * With readOnly true the panel only shows the note; with readOnly false it adds note editing, drawing controls
 * and mark removal.
 */
@Composable
private fun FocusPanel3D(controller: AnatomyController, readOnly: Boolean) {
    // The panel is capped at 380 dp and scrolls beyond that, so a long note cannot push the sheet
    // over the toolbar.
    Column(
        modifier = Modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(panel)
            .border(1.dp, line,
                RoundedCornerShape(6.dp))
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // During the exit animation the focused name may already be null, and the empty string
        // keeps the title slot in place.
        Text(controller.focusedName ?: "",
            style = PbFont.title, color = inkA)
        if (readOnly) {
            val note = controller.focusedNote
            if (note.isNotEmpty())
                Text(note, style = PbFont.body, color = inkA)
        } else {
            PbTextField(value = controller.focusedNote,
                onValueChange = { controller.setNote(it) },
                modifier = Modifier.heightIn(max = 160.dp),
                placeholder = "What the client feels, what you found…",
                multiline = true)
            // Remove drawing is enabled only when the focused muscle has at least one stroke.
            val drawn = controller.focusedStrokeCount > 0
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                PanelButton("Draw", onClick = { controller.draw(true) })
                PanelButton("Remove drawing",
                    enabled = drawn) { controller.clearFocusedStrokes() }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (!readOnly)
                PanelButton("Remove mark", destructive = true) {
                    controller.removeMark()
                }
            Spacer(Modifier.weight(1f))
            // Done only unfocuses; the sheet then hides because it is visible only while
            // `focusedName` is non-null.
            PanelButton("Done", prominent = true,
                onClick = { controller.unfocus() })
        }
        if (!readOnly) Text("Drag to rotate · Draw then drag on the muscle",
            style = PbFont.caption, color = mutedA)
    }
}

// Focus panel for the poster: the title of the focused muscle, its note or
// note editor, the drawing buttons and the zoom hint.
@Composable
private fun FocusPanelPoster(
    state: PosterState,
) {

    // Read once per composition so the editor and the stroke count below use the same snapshot of
    // the focused mark.
    val focusedMark = state.focusedMark

    Column(
        modifier = Modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(6.dp))
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Empty while nothing is focused, which can happen while the sheet animates out.
        val title = state.focused ?: ""
        Text(
            text = title,
            style = PbFont.title,
            color = inkA,
        )

        // Read-only mode comes from the chart state itself, which was built with the view's
        // readOnly flag.
        if (state.readOnly) {
            val note = focusedMark?.note
            if (!note.isNullOrEmpty()) {
                Text(
                    text = note,
                    style = PbFont.body,
                    color = inkA,
                )
            }
        } else if (focusedMark != null) {
            PbTextField(
                value = focusedMark.note,
                onValueChange = { state.setNote(it) },
                placeholder = "What the client feels, what you found…",
                multiline = false,
                modifier = Modifier.heightIn(max = 160.dp),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PanelButton(
                    text = "Draw",
                    onClick = { state.draw(true) },
                )
                val strokeCount = focusedMark.strokes.size
                PanelButton(
                    text = "Remove drawing",
                    onClick = { state.clearStrokes() },
                    enabled = strokeCount > 0,
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!state.readOnly) {
                PanelButton(
                    text = "Remove mark",
                    onClick = { state.removeMark() },
                    destructive = true,
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // Done clears the chart's focus, which hides this sheet through its `poster.focused !=
            // null` visibility check.
            PanelButton(
                text = "Done",
                onClick = { state.unfocus() },
                prominent = true,
            )
        }

        // The hint shows only in edit mode and names pinch-to-zoom, where the 3D panel's hint
        // names drag-to-rotate.
        if (!state.readOnly) {
            Text(
                text = "Pinch to zoom · Draw then drag on the muscle",
                style = PbFont.caption,
                color = mutedA,
            )
        }
    }
}
