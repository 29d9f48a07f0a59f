package com.valbelio.paperbark.android.anatomy

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.MuscleMark
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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

/**
 * Static view of the figure — two plates (front + back), side by side.
 * Pinch to zoom and pan to move; never scales below the whole poster
 * fitting the view.
 *
 * In draw mode a drag samples a stroke across the plates. A tap on a
 * callout card focuses that muscle (outside draw mode); a tap outside
 * the plates clears the focus. Muscle notes render as callout cards at
 * the side of each plate.
 */
@Composable
internal fun StaticFigureView(state: PosterState, modifier: Modifier = Modifier) {
    LaunchedEffect(state) { state.load() }
    val set = state.plates
    val outgoing = remember { mutableStateOf<PlateSet?>(null) }
    val displaying = remember { mutableStateOf<PlateSet?>(set) }
    val crossfade = remember { Animatable(1f) }
    // Cross-fade between plate sets rather than snapping: the new plates
    // fade in over the old.
    LaunchedEffect(set) {
        // Identity check. The first set is already displayed from the remember above, so it does
        // not fade. A set arriving after null has no outgoing set and is shown without a
        // cross-fade.
        if (set === displaying.value) return@LaunchedEffect
        outgoing.value = displaying.value
        displaying.value = set
        if (outgoing.value == null) return@LaunchedEffect
        // Resetting to 0 first makes the new plates start fully transparent over the old ones.
        crossfade.snapTo(0f)
        crossfade.animateTo(1f, tween(200))
        outgoing.value = null
    }
    Box(modifier.fillMaxSize().background(ground)) {
        if (set != null) {
            Poster(state, set, outgoing.value, crossfade.value)
        } else {
            Text(
                text = state.error ?: "Preparing figure…",
                color = inkC,
                style = PbFont.body,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(4.dp))
                    .background(panelC)
                    .padding(10.dp),
            )
        }
    }
}

@Composable
private fun Poster(state: PosterState, set: PlateSet, outgoing: PlateSet?, crossfade: Float) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val fullWidth = set.front.width + GAP + set.back.width
    val fullHeight = maxOf(set.front.height, set.back.height).toFloat()
    val plateX = mapOf(PlateSet.Side.front to 0f, PlateSet.Side.back to set.front.width + GAP)
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var scale by remember { mutableStateOf(0f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // The floor is the whole poster fitting the view.
    val minScale =
        if (viewport == IntSize.Zero) 1f
        else minOf(viewport.width / fullWidth, viewport.height / fullHeight)
    // The label size is 3.6% of the front plate's pixel width. Text is drawn under the camera
    // scale, so it zooms with the plates.
    val labelSizeSp = with(density) { (set.front.width * 0.036f).toSp() }
    val labelStyle = TextStyle(
        color = inkC,
        fontSize = labelSizeSp,
        fontWeight = FontWeight.Medium,
    )
    // Cross-fade between tint sets — never a hard snap.
    var tintsOut by remember { mutableStateOf(state.tints) }
    var tintsShown by remember { mutableStateOf(state.tints) }
    val fade = remember { Animatable(1f) }
    LaunchedEffect(state.tints) {
        // Old tints fade out at 1 − fade while the new ones fade in at fade.
        if (state.tints === tintsShown) return@LaunchedEffect
        tintsOut = tintsShown
        tintsShown = state.tints
        fade.snapTo(0f)
        fade.animateTo(1f, tween(200))
    }
    // Wash overlay, shown while a muscle is focused.
    val allFade by animateFloatAsState(
        if (state.focused != null) 1f else 0f, tween(200), label = "wash")
    // Measure the callouts once per data set.
    val layouts = remember(state.marks, state.focused, set, textMeasurer, labelStyle) {
        set.plates.associate {
            it.side to layoutCallouts(it, state.marks, state.focused, set, textMeasurer, labelStyle)
        }
    }
    val scope = rememberCoroutineScope()
    // Animate between camera poses instead of snapping; the first pose snaps.
    val animating = remember { mutableStateOf<Job?>(null) }
    val focusEpoch = state.focusRequest
    LaunchedEffect(set, state.focused, focusEpoch, viewport,
        state.panelHeight, state.toolbarHeight) {
        if (viewport == IntSize.Zero) return@LaunchedEffect
        val (targetScale, targetOffset) = focusCamera(state, set, plateX, fullWidth, fullHeight, viewport)
            ?: fitCamera(fullWidth, fullHeight, viewport)
        // A scale of 0 means no pose has been set yet, so the first pose is applied directly.
        // Later poses animate from the pose captured here.
        if (scale == 0f) {
            scale = targetScale
            offset = targetOffset
        } else {
            val fromScale = scale
            val fromOffset = offset
            // Any running pose animation is cancelled first so two jobs never write scale and
            // offset at once. A pinch also cancels it.
            animating.value?.cancel()
            animating.value = scope.launch {
                Animatable(0f).animateTo(1f, tween(200)) {
                    scale = fromScale + (targetScale - fromScale) * value
                    offset = fromOffset + (targetOffset - fromOffset) * value
                }
            }
        }
    }
    // Interactions in poster coordinates.
    val sample: (Offset) -> Unit = { p ->
        val pos = toPoster(scale, offset, p)
        val hit = plateAt(set, plateX, pos)
        if (hit == null) state.finishStroke() else state.sample(hit.first, hit.second)
    }
    // The pointerInput blocks restart only when state or drawing changes. rememberUpdatedState
    // lets the running gesture loop call the latest lambda, with the current scale, offset and
    // layouts, without restarting detection.
    val sampleAt by rememberUpdatedState(sample)
    val tap: (Offset) -> Unit = { p ->
        val pos = toPoster(scale, offset, p)
        val hit = plateAt(set, plateX, pos)
        if (hit == null) {
            // In draw mode, a tap outside the plates keeps the focus.
            if (!state.drawing) state.unfocus()
        } else {
            // A tap on a label box is click-through to the muscle.
            val hitLabel = layouts[hit.first.side].orEmpty().firstOrNull { it.box.contains(hit.second) }
            if (hitLabel != null) {
                if (!state.drawing) state.focus(hitLabel.name)
            } else {
                // Taps outside the label boxes go to the body.
                state.tap(hit.first, hit.second)
            }
        }
    }
    val tapAt by rememberUpdatedState(tap)
    val zoom: (Offset, Offset, Float) -> Unit = { centroid, pan, zoomChange ->
        if (scale > 0f) {
            // Zoom about the pinch centroid, then apply the pan.
            animating.value?.cancel()
            // Pinch zoom is clamped to between the whole-poster fit and ten times that fit.
            // focusCamera uses the same range, so a focus pose is always reachable by pinching.
            val next = (scale * zoomChange).coerceIn(minScale, 10 * minScale)
            val factor = next / scale
            // Keeps the screen point under the pinch centroid fixed while scaling: with offset
            // 100, centroid 300 and factor 2, (100 − 300) × 2 + 300 = −100, so the poster point
            // that sat at 300 on screen stays at 300. The pan is added after that.
            offset = (offset - centroid) * factor + centroid + pan
            scale = next
        }
    }
    val transform by rememberUpdatedState(zoom)
    Canvas(
        Modifier.fillMaxSize()
            .onSizeChanged { if (it != viewport) viewport = it }
            .pointerInput(state, state.drawing) {
                // Draw mode: a drag samples a stroke across the plates.
                if (state.drawing) {
                    // Dragging off the plates calls finishStroke through sample, so a stroke that
                    // crosses the gap is split.
                    detectDragGestures(
                        onDragStart = { sampleAt(it) },
                        onDrag = { change, _ -> sampleAt(change.position); change.consume() },
                        onDragEnd = { state.finishStroke() },
                        onDragCancel = { state.finishStroke() },
                    )
                } else {
                    detectTransformGestures { centroid, pan, zoomChange, _ ->
                        transform(centroid, pan, zoomChange)
                    }
                }
            }
            .pointerInput(state, state.drawing) { detectTapGestures(onTap = { tapAt(it) }) }
    ) {
        // Nothing is drawn until the first pose exists.
        if (scale == 0f) return@Canvas
        withTransform({
            translate(offset.x, offset.y)
            this.scale(scale, scale, Offset.Zero)
        }) {
            for (pl in set.plates) {
                val x = plateX.getValue(pl.side)
                translate(x, 0f) {
                    // The outgoing plate stays underneath while the new one fades in.
                    val old = outgoing?.plates?.find { it.side == pl.side }
                    // The outgoing plate is drawn only for a matching side and only while the fade
                    // runs.
                    if (old != null && crossfade < 1f) {
                        drawImage(old.imageBitmap)
                        drawImage(pl.imageBitmap, alpha = crossfade)
                    } else {
                        drawImage(pl.imageBitmap)
                    }
                    if (allFade > 0f) drawImage(pl.washBitmap, alpha = allFade)
                    if (fade.value < 1f) {
                        tintsOut[pl.side]?.forEach { t ->
                            drawImage(t.image, Offset(t.x, t.y), alpha = 1f - fade.value)
                        }
                    }
                    tintsShown[pl.side]?.forEach { t ->
                        drawImage(t.image, Offset(t.x, t.y), alpha = fade.value)
                    }
                    // Strokes: committed ones first, then the live one.
                    val stroke = Stroke(
                        width = pl.width * 0.006f / (pl.frame.xmax - pl.frame.xmin),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    )
                    state.strokePaths[pl.side]?.let { drawPath(it, strokeC, style = stroke) }
                    if (state.currentSide == pl.side && state.current.size > 1) {
                        drawPath(strokePath(pl, listOf(state.current)), strokeC, style = stroke)
                    }
                    // Callout cards: hairline leader to the anchor, then the box.
                    // The line leaves from the box edge that faces the figure.
                    for (co in layouts[pl.side].orEmpty()) {
                        // A card left of the plate's centre sends its leader out of its right
                        // edge, and the reverse for a card on the right.
                        val bx = if (co.box.center.x < pl.width / 2f) co.box.right else co.box.left
                        drawLine(mutedC, co.anchor, Offset(bx, co.box.center.y), 1.6f)
                        drawCircle(mutedC, 4.8f, co.anchor)
                        drawRoundRect(
                            panelC,
                            co.box.topLeft,
                            co.box.size,
                            CornerRadius(8f, 8f),
                        )
                        drawRoundRect(
                            lineC,
                            co.box.topLeft,
                            co.box.size,
                            CornerRadius(8f, 8f),
                            style = Stroke(1.2f),
                        )
                        // Inside the padding, so the text clears the rounded
                        // edge instead of kissing it.
                        drawText(co.layout, topLeft = co.box.topLeft + Offset(24f, 20f))
                    }
                }
            }
        }
    }
}

/** Screen point to poster coordinates under the current camera. */
private fun toPoster(scale: Float, offset: Offset, p: Offset) =
    if (scale == 0f) p else (p - offset) / scale

/**
 * The plate under poster offset [p], with the point relative to that
 * plate's image origin.
 */
private fun plateAt(
    set: PlateSet, plateX: Map<PlateSet.Side, Float>, p: Offset,
): Pair<PlateSet.Plate, Offset>? {
    for (pl in set.plates) {
        val ox = plateX.getValue(pl.side)
        // Ranges are half-open, so x = front.width lands in the gap between the plates and hits no
        // plate. Taps there count as outside.
        if (p.x >= ox && p.x < ox + pl.width && p.y >= 0f && p.y < pl.height) {
            return pl to Offset(p.x - ox, p.y)
        }
    }
    return null
}

private fun fitCamera(
    fullW: Float, fullH: Float, viewport: IntSize,
): Pair<Float, Offset> {
    // Scales to fit the whole poster and centres it. For example, a 1080×1920 view with a
    // 2040×1500 poster gives s ≈ 0.529, with x = 0 and y ≈ 563.
    val s = minOf(viewport.width / fullW, viewport.height / fullH)
    val x = (viewport.width - fullW * s) / 2f
    val y = (viewport.height - fullH * s) / 2f
    return s to Offset(x, y)
}

/**
 * Pose that frames the focused region on the canvas area between the
 * toolbar and the panel — the overview stays the floor, so you can
 * always zoom back out. Null when nothing valid is focused.
 */
private fun focusCamera(
    state: PosterState,
    set: PlateSet,
    plateX: Map<PlateSet.Side, Float>,
    fullW: Float,
    fullH: Float,
    viewport: IntSize,
): Pair<Float, Offset>? {
    val name = state.focused ?: return null
    val id = set.idByName[name] ?: return null
    val side = state.focusSide ?: return null
    val pl = set.plate(side)
    val b = pl.bounds(id) ?: return null
    // Pad the region so it never touches the visible-canvas edges.
    val w = (b.right - b.left) * 1.35f
    val h = (b.bottom - b.top) * 1.35f
    val floor = fitCamera(fullW, fullH, viewport).first
    // Visible canvas excludes both sheets (panel + toolbar).
    val visH = (viewport.height - state.panelHeight - state.toolbarHeight).toFloat()
        .coerceAtLeast(viewport.height / 3f)
    val s = minOf(viewport.width / w, visH / h).coerceIn(floor, 10 * floor)
    val center = b.center.let { Offset(it.x + plateX.getValue(side), it.y) }
    val x = viewport.width / 2 - center.x * s
    // Centres the region vertically inside the band below the toolbar, not in the full view.
    val y = state.toolbarHeight + visH / 2f - center.y * s
    return s to Offset(x, y)
}

/** Plate-local polyline for the strokes, broken at points off the body silhouette. */
internal fun strokePath(pl: PlateSet.Plate, strokes: List<List<V3>>): Path {
    val path = Path()
    for (stroke in strokes) {
        var started = false
        for (p in stroke) {
            // A point off the silhouette ends the current run. The next visible point then starts
            // a new subpath with moveTo, so no line crosses the hidden part.
            if (!pl.shows(p)) {
                started = false
                continue
            }
            val xy = pl.pixel(p)
            if (started) path.lineTo(xy.x, xy.y) else { path.moveTo(xy.x, xy.y); started = true }
        }
    }
    return path
}

private fun layoutCallouts(
    plate: PlateSet.Plate,
    marks: List<MuscleMark>,
    focused: String?,
    set: PlateSet,
    textMeasurer: TextMeasurer,
    style: TextStyle,
): List<Callout> {
    val size = plate.width
    val margin = 16f
    val boxW = size * 0.36f
    // Each side stacks its cards independently.
    val stackY = HashMap<Boolean, Float>()
    val callouts = ArrayList<Callout>()
    for (mark in marks) {
        // The focused muscle gets no card, and neither does a mark with an empty note. Unknown
        // names are skipped on the next line.
        if (mark.note.isEmpty() || mark.name == focused) continue
        val id = set.idByName[mark.name] ?: continue
        val target = mark.anchor?.let { V3.of(it) }
        // An anchored mark shows only on a plate that shows its anchor. An unanchored mark shows
        // only on the plate for its side. A mark with neither, or with no centroid, gets no card.
        val anchor =
            if (target != null && plate.shows(target)) plate.pixel(target)
            // Without a 3D anchor, the note pins to the muscle's centroid on its side's plate.
            else if (target == null && mark.side == plate.side.key) plate.centroid(id) ?: continue
            else continue
        val faceLeft = anchor.x < size / 2f
        val x = if (faceLeft) margin else size - margin - boxW
        val layout = textMeasurer.measure(
            mark.note, style, constraints = Constraints(maxWidth = (boxW - 48f).toInt()))
        // GAP (40) is reused here as vertical padding, 20 above and 20 below the text. This
        // matches the (24, 20) text offset at draw time and the 48 taken off the width for 24 on
        // each side.
        val height = layout.size.height + GAP
        // A card sits centred on its anchor, but never above the bottom of the previous card on
        // the same side plus 16. Cards stack in the order of marks, not by anchor height, so a
        // later mark with a higher anchor is pushed below earlier cards.
        val y = maxOf(anchor.y - height / 2f, stackY[faceLeft] ?: 0f)
        stackY[faceLeft] = y + height + 16f
        callouts += Callout(mark.name, anchor, Rect(Offset(x, y), Size(boxW, height)), layout)
    }
    return callouts
}

private const val GAP = 40f  // poster pixels between the two plates
private val ground = Color(0xFFEFE9E0)
private val panelC = Color(0xFFFFFCF8)
private val lineC = Color(0xFFD9CFC4)
private val inkC = Color(0xFF2B2622)
private val mutedC = Color(0xFF6B625A)
private val strokeC = Color(0xFF1A73FF)
