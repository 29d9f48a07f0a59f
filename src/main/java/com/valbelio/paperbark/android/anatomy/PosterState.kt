/*
 * Holds the Compose-observable state for picking and annotating muscles on the plates of a
 * PlateSet. UI taps and drag samples turn into focus changes and mark edits, and every local edit
 * goes through set, which records lastEmitted, fires onMarksChanged and rebuilds overlays. apply
 * takes marks from outside without firing the callback. refreshOverlays computes tints and stroke
 * paths on Dispatchers.Default inside the MainScope and writes them back only if no newer rebuild
 * has started. Taps and samples do nothing until load has filled plates, and dispose cancels all
 * pending work.
 */
package com.valbelio.paperbark.android.anatomy

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import com.valbelio.paperbark.android.anatomy.PlateSet.Layer
import com.valbelio.paperbark.android.anatomy.PlateSet.Plate
import com.valbelio.paperbark.android.anatomy.PlateSet.Side
import com.valbelio.paperbark.android.anatomy.PlateSet.Tint
import com.valbelio.paperbark.domain.MuscleMark
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the muscle picker on the anatomy poster: the loaded plates, the staged marks, the focused
 * muscle and the stroke being drawn. Marks are only staged here and reported through [onMarksChanged].
 */
internal class PosterState(private val context: Context, val readOnly: Boolean) {
    /**
     * Work launched here runs on the main dispatcher and lives until dispose cancels the scope.
     */
    private val scope = MainScope()

    var plates: PlateSet? by mutableStateOf(null)
        private set
    var layer: Layer by mutableStateOf(Layer.all)
        private set
    var error: String? by mutableStateOf(null)
        private set

    var marks: List<MuscleMark> by mutableStateOf(emptyList())
        private set

    var focused: String? by mutableStateOf(null)
        private set
    var drawing: Boolean by mutableStateOf(false)
        private set
    var focusSide: Side? by mutableStateOf(null)
        private set
    /** Bumped on every focus action. */
    var focusRequest by mutableIntStateOf(0)
        private set

    var toolbarHeight by mutableIntStateOf(0)
    var panelHeight by mutableIntStateOf(0)

    var tints: Map<Side, List<Tint>> by mutableStateOf(emptyMap())
        internal set
    var strokePaths: Map<Side, Path> by mutableStateOf(emptyMap())
        internal set

    // Generation counter for overlay rebuilds — drops stale results when marks changed again before
    // the previous rebuild finished.
    internal var overlayGen = 0

    /**
     * Points of the stroke being dragged, all lying on currentSide; finishStroke turns them into a
     * stroke on the focused mark.
     */
    var current: List<V3> by mutableStateOf(emptyList())
        private set
    var currentSide: Side? by mutableStateOf(null)
        private set
    /**
     * Stack of strokes taken off by undoStroke, with the last entry popped first by redoStroke;
     * emptied by resetDrawing, by draw(false) and by finishing a new stroke.
     */
    var redoStrokes: List<List<V3>> by mutableStateOf(emptyList())
        private set

    var lastEmitted: List<MuscleMark> = emptyList()
        private set

    /** Called whenever marks change. */
    var onMarksChanged: ((List<MuscleMark>) -> Unit)? = null

    val focusedMark: MuscleMark?
        get() = focused?.let { name -> marks.firstOrNull { it.name == name } }

    suspend fun load() {
        // Returns at once if plates are already loaded; on failure plates stays null, so a later
        // call tries again.
        if (plates != null) return
        runCatching { PlateSet.shared(context).await() }
            .onSuccess { plates = it; refreshOverlays() }
            .onFailure { error = "The body chart could not open. Close it and try again." }
    }

    fun showLayer(l: Layer) {
        if (l == layer) return
        val previous = layer
        layer = l
        // layer changes before the load finishes, and the result is kept only if layer still
        // equals l, so a later switch wins. A failure reverts to previous under the same check.
        // CancellationException is rethrown so that cancelling the scope is not reported as an
        // error.
        scope.launch {
            try {
                val set = PlateSet.shared(context, l).await()
                if (layer == l) { plates = set; error = null; refreshOverlays() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (layer == l) { layer = previous; error = "That body view could not open. Try again." }
            }
        }
    }

    // --- editing ----------------------------------------------------------------------------

    fun apply(new: List<MuscleMark>) {
        // Unlike set, this never calls onMarksChanged. If the focused muscle is missing from the
        // new list, focus and drawing are cleared. Both branches end in refreshOverlays.
        if (new == marks) return
        marks = new
        lastEmitted = new
        if (focused != null) {
            if (new.none { it.name == focused }) {
                focused = null; focusSide = null; drawing = false
            } else {
                refreshOverlays()
                return
            }
        }
        refreshOverlays()
    }

    private fun set(list: List<MuscleMark>) {
        marks = list
        lastEmitted = list
        onMarksChanged?.invoke(list)
        refreshOverlays()
    }

    fun tap(plate: Plate, at: Offset) {
        val p = plates ?: return
        if (drawing) return
        // An id of 0, a part with no name entry, or a part outside the muscle system counts as a
        // miss and only clears focus.
        val id = plate.id(at)
        val info = p.names[id]
        if (id == 0 || info == null || info.system != "muscle") {
            if (focused != null) { unfocus() }
            return
        }
        resetDrawing()
        focused = info.name
        focusSide = plate.side
        // Incremented even when the same muscle is tapped again, so observers see repeated focus
        // requests.
        focusRequest++
        if (readOnly) { refreshOverlays(); return }
        val marks = marks
        // A muscle that is already marked is not added again, so taps keep at most one mark per
        // name.
        if (marks.any { it.name == info.name }) {
            set(marks) // fire the callback
            return
        }
        // The anchor is null when world finds no surface point at the tap.
        val w = plate.world(at)
        set(marks + MuscleMark(info.name, plate.side.key, anchor = w?.toPoint()))
    }

    fun focus(name: String) {
        val mark = marks.firstOrNull { it.name == name } ?: return
        val p = plates
        val id = p?.idByName?.get(name)
        var side = Side.entries.firstOrNull { it.key == mark.side }
        resetDrawing()
        focused = name; drawing = false; focusRequest++
        if (id != null && (side == null || !p.plate(side).parts.containsKey(id))) {
            side = p.plates.maxByOrNull { it.parts[id]?.pixels ?: -1 }
                ?.takeIf { it.parts.containsKey(id) }?.side ?: side
        }
        focusSide = side
        refreshOverlays()
    }

    fun unfocus() {
        resetDrawing()
        focused = null; focusSide = null; drawing = false
        refreshOverlays()
    }

    fun draw(on: Boolean) {
        // Drawing only turns on when a muscle is focused and the state is editable.
        drawing = on && focused != null && !readOnly
        current = emptyList(); currentSide = null
        if (!drawing) redoStrokes = emptyList()
    }

    private fun resetDrawing() {
        current = emptyList(); currentSide = null
        redoStrokes = emptyList()
        drawing = false
    }

    fun setNote(text: String) {
        if (readOnly) return
        val name = focused ?: return
        set(marks.map { if (it.name == name) it.copy(note = text) else it })
    }

    fun undoStroke() {
        if (readOnly) return
        val mark = focusedMark ?: return
        val stroke = mark.strokes.lastOrNull() ?: return
        // Undone strokes are kept as V3 lists, and redoStroke converts them back with toPoint.
        redoStrokes = redoStrokes + listOf(stroke.map { V3.of(it) })
        set(marks.map { if (it.name == mark.name) it.copy(strokes = it.strokes.dropLast(1)) else it })
    }

    fun redoStroke() {
        if (readOnly) return
        val mark = focusedMark ?: return
        val stroke = redoStrokes.lastOrNull() ?: return
        redoStrokes = redoStrokes.dropLast(1)
        set(marks.map {
            if (it.name == mark.name) it.copy(strokes = it.strokes + listOf(stroke.map { p -> p.toPoint() })) else it
        })
    }

    fun clearStrokes() {
        if (readOnly) return
        resetDrawing()
        val mark = focusedMark ?: return
        if (mark.strokes.isEmpty()) return
        set(marks.map { if (it.name == mark.name) it.copy(strokes = emptyList()) else it })
    }

    fun removeMark() {
        if (readOnly) return
        resetDrawing()
        val name = focused ?: return
        focused = null; focusSide = null; drawing = false
        set(marks.filter { it.name != name })
    }

    fun sample(plate: Plate, at: Offset) {
        val p = plates ?: return
        val name = focused ?: return
        val id = p.idByName[name] ?: return
        if (readOnly || !drawing) return
        // A drag that leaves this muscle closes the stroke.
        if (plate.id(at) != id) { finishStroke(); return }
        val w0 = plate.world(at) ?: run { finishStroke(); return }
        // Lift the point slightly off the surface toward the viewing side.
        val off = if (plate.side === Side.front) 0.004f else -0.004f
        val w = V3(w0.x, w0.y, w0.z + off)
        // Crossing to the other plate mid-drag drops the points gathered so far, so a stroke never
        // mixes sides.
        if (currentSide !== plate.side) { current = emptyList(); currentSide = plate.side }
        val last = current.lastOrNull()
        // Points closer than 0.0015 to the previous one are skipped. A move of 0.001 adds nothing,
        // while a move of 0.002 adds a point.
        if (last == null || !(last.dist(w) < 0.0015f)) current = current + w
    }

    fun finishStroke() {
        val stroke = current
        val name = focused
        current = emptyList(); currentSide = null
        // A stroke of zero or one point is dropped, as is a stroke whose mark was removed while it
        // was drawn.
        if (stroke.size <= 1 || name == null) return
        if (marks.none { it.name == name }) return
        // Finishing a new stroke discards the redo history.
        redoStrokes = emptyList()
        set(marks.map { mark ->
            if (mark.name == name) mark.copy(strokes = mark.strokes + listOf(stroke.map { it.toPoint() })) else mark
        })
    }

    // --- overlays ---------------------------------------------------------------------------

    private fun refreshOverlays() {
        val p = plates ?: return
        val marks = marks
        // Marks whose names are missing from idByName get no tint.
        val ids = marks.mapNotNull { p.idByName[it.name] }.toSet()
        val focusID = focused?.let { p.idByName[it] }
        // Each rebuild takes a new generation number, and the result is applied only if the number
        // is still current when the background work returns.
        overlayGen++
        val gen = overlayGen
        scope.launch {
            val (newTints, newPaths) = withContext(Dispatchers.Default) {
                // While a muscle is focused, each plate shows only that muscle's tint, with the
                // second tint argument set to true. Otherwise it shows every marked muscle with
                // that argument false.
                val t = p.plates.associate { plate ->
                    plate.side to if (focusID != null) listOfNotNull(plate.tint(focusID, true))
                    else ids.mapNotNull { id -> plate.tint(id, false) }
                }
                val sp = p.plates.associate { plate ->
                    val strokes = marks.flatMap { mark -> mark.strokes.map { s -> s.map { pt -> V3.of(pt) } } }
                    plate.side to strokePath(plate, strokes)
                }
                Pair(t, sp)
            }
            if (gen == overlayGen) { // discard stale results
                tints = newTints
                strokePaths = newPaths
            }
        }
    }

    /**
     * After this call, coroutines launched by refreshOverlays or showLayer no longer run.
     */
    fun dispose() = scope.cancel()
}
