/*
 * Drives an interactive 3D figure: Filament renders glTF parts loaded from GLB files, touches pick
 * parts by casting rays against their meshes, and a list of MuscleMark values is kept in step with
 * what is shown. Setting active loads the models once and starts a Choreographer loop; each frame,
 * step eases the camera pose, fades each part's colour and opacity and re-projects the note
 * callouts before rendering. Every mark edit goes through apply, which stores the list, copies it
 * onto the parts with syncParts, restyles them and, when asked, reports the list to
 * onMarksChanged. Strokes become tube meshes built from surface hit points, each tube's buffers
 * kept beside its entity so both are freed together. dispose frees everything in dependency order,
 * the engine last, so the controller is unusable afterwards.
 */
package com.valbelio.paperbark.android.anatomy

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewConfiguration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Colors
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Filament
import com.google.android.filament.IndexBuffer
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.SwapChain
import com.google.android.filament.VertexBuffer
import com.google.android.filament.Viewport
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.Gltfio
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.valbelio.paperbark.domain.MuscleMark
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Length in milliseconds of a part's colour and opacity fade, started by restyle and advanced by
 * step.
 */
private const val FADE_MS = 200L

/** Length of a camera move in milliseconds, as long as the poster's. */
private const val CAMERA_MS = 450L

/** Vertical field of view in degrees. */
private const val FOV = 30f

/** Radians of orbit per pixel dragged. */
private const val ROTATE = 0.01f

/** Opacity of the parts around a focused one. */
private const val DIMMED = 0.3f

/** Camera orbit: the point looked at, the distance to it and the angles around it. */
private data class Pose(val target: V3, val distance: Float, val yaw: Float, val pitch: Float) {
    /**
     * Spherical offset from the target: yaw 0 and pitch 0 give target + (0, 0, distance), the +Z
     * side that frameModel frames as the front; yaw π puts the eye on the -Z side.
     */
    val eye: V3 get() = target + V3(sin(yaw) * cos(pitch), sin(pitch), cos(yaw) * cos(pitch)) * distance

    /**
     * Blends every field linearly by k, with no angle wrapping, so a yaw from 0 to 2π turns a full
     * circle; turnTo and frameFocus first pick the nearest equivalent yaw to keep the turn short.
     */
    fun mix(to: Pose, k: Float) = Pose(
        V3.mix(target, to.target, k),
        distance + (to.distance - distance) * k,
        yaw + (to.yaw - yaw) * k,
        pitch + (to.pitch - pitch) * k,
    )
}

/**
 * The 3D muscle figure: loads one GLB model per [AnatomySystem], renders it with Filament into
 * [surfaceView], and edits the same marks as the body chart. Drag to rotate; a tap on a muscle
 * focuses it (and marks it unless read-only); in draw mode a drag on the focused muscle lays a
 * stroke on its surface. Edits are reported through [onMarksChanged]; marks from the caller come
 * in through [apply].
 */
internal class AnatomyController(private val context: Context) {
    /**
     * Main-thread scope for the model load; dispose cancels it.
     */
    private val scope = MainScope()
    private val engine: Engine
    private val renderer: com.google.android.filament.Renderer
    private val scene: com.google.android.filament.Scene
    private val view: com.google.android.filament.View
    private val cameraEntity: Int
    private val camera: Camera
    private val light: Int
    private var swapChain: SwapChain? = null
    private val materialProvider: UbershaderProvider
    private val assetLoader: AssetLoader
    private val resourceLoader: ResourceLoader
    private val assets = ArrayList<FilamentAsset>()
    private var strokeMaterial: Material? = null
    private var strokeInstance: MaterialInstance? = null
    /**
     * Every loaded part across all model files, in load order; picking, restyling and fading all
     * walk this list.
     */
    private val parts = ArrayList<AnatomyPart>()
    // Tube entity -> its buffers, destroyed together.
    private val tubes = HashMap<Int, Pair<VertexBuffer, IndexBuffer>>()
    /**
     * Entities currently added to the scene, so adding or removing the same entity twice is
     * skipped.
     */
    private val inScene = HashSet<Int>()
    /**
     * Set on the first load call so later activations do not load the models again.
     */
    private var loadStarted = false
    /**
     * Cleared when active goes false; the frame callback checks it so a frame already posted stops
     * re-posting itself.
     */
    private var running = false

    /**
     * Surface size in pixels, zero until surfaceChanged; tap, sample, step and updateCallouts skip
     * their pixel maths while either is zero.
     */
    private var width = 0
    private var height = 0
    /**
     * Covered pixel heights from setBand; only their difference is used, as the vertical shift.
     */
    private var bandTop = 0
    private var bandBottom = 0

    /**
     * Pose that frames the whole model from the front; frameModel replaces it once the parts are
     * loaded.
     */
    private var home = Pose(V3.ZERO, 1f, 0f, 0f)
    /**
     * Current camera pose, recomputed each frame as the eased mix of fromPose and toPose since
     * poseT0.
     */
    private var pose = home
    private var fromPose = home
    private var toPose = home
    private var poseT0 = 0L

    // The stroke being drawn, and its tube.
    private var current: List<V3> = emptyList()
    /**
     * Entity of the tube for the stroke still being drawn, or 0 when there is none.
     */
    private var liveTube = 0

    // Touch tracking.
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Touch-down position, used to tell a drag from a tap against the touch slop.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Previous touch position; rotation uses the difference since the last move event.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * True once the pointer has left the slop square around the touch-down point; an up event
     * after that is not a tap.
     */
    private var moved = false

    /**
     * Surface the engine renders into; its holder callbacks create and destroy the swap chain.
     */
    val surfaceView = SurfaceView(context)

    /** Read-only figures focus but never change marks; switching it on ends drawing. */
    var readOnly = false
        set(value) {
            field = value
            // Turning read-only on commits any stroke in progress through draw(false) and leaves
            // draw mode.
            if (value) draw(false)
        }

    /** Called with the new marks after every edit made here. */
    var onMarksChanged: ((List<MuscleMark>) -> Unit)? = null

    /** The figure renders only while active; the first activation loads the model. */
    var active = false
        set(value) {
            // Repeated assignments of the same value are ignored, so a frame callback is never
            // posted twice.
            if (field == value) return
            field = value
            if (value) {
                // load returns at once after the first call, so reactivating only restarts the
                // frame loop.
                load()
                running = true
                Choreographer.getInstance().postFrameCallback(frame)
            } else {
                running = false
                Choreographer.getInstance().removeFrameCallback(frame)
            }
        }

    /**
     * Compose state: true until the load coroutine ends, whether it succeeded or failed.
     */
    var loading by mutableStateOf(true)
        private set
    /**
     * Message of the exception that stopped loading, or its class name when it has no message.
     */
    var loadError: String? by mutableStateOf(null)
        private set

    /**
     * Marks as last stored by apply; everything shown on the parts is derived from this list.
     */
    private var marks: List<MuscleMark> by mutableStateOf(emptyList())
    /**
     * The list most recently passed to apply, whether or not it was reported.
     */
    var lastEmitted: List<MuscleMark> = emptyList()
        private set

    var focusedName: String? by mutableStateOf(null)
        private set
    /**
     * The mark of the focused part, or null when nothing is focused or the focused part has no
     * mark, as in read-only mode.
     */
    private val focusedMark: MuscleMark?
        get() = focusedName?.let { name -> marks.firstOrNull { it.name == name } }
    val focusedNote: String get() = focusedMark?.note ?: ""
    val focusedStrokeCount: Int get() = focusedMark?.strokes?.size ?: 0

    var drawing by mutableStateOf(false)
        private set
    /**
     * Strokes undone on the focused mark, newest last; cleared whenever drawing is reset, draw
     * mode ends or a new stroke is finished.
     */
    private var redoStrokes: List<List<V3>> by mutableStateOf(emptyList())
    val canRedoStroke: Boolean get() = redoStrokes.isNotEmpty()

    /** Note cards for the marked parts, in surface pixels. */
    var callouts: List<AnatomyCallout> by mutableStateOf(emptyList())
        private set

    /**
     * Each system starts out visible; setVisible replaces the whole map so Compose sees the
     * change.
     */
    var visible: Map<AnatomySystem, Boolean> by mutableStateOf(AnatomySystem.entries.associateWith { true })
        private set
    /**
     * When on, only marked and focused parts stay shown.
     */
    var isolate by mutableStateOf(false)
        private set
    /** 1 while the camera looks at the front of the figure, -1 from behind. */
    var lastViewSign by mutableIntStateOf(1)
        private set

    /**
     * Re-posts itself before doing any work, so the loop runs once per display frame until running
     * is cleared.
     */
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            Choreographer.getInstance().postFrameCallback(this)
            step(SystemClock.uptimeMillis())
            // Without a surface the pose, fades and callouts still advance; only rendering is
            // skipped.
            val chain = swapChain ?: return
            // beginFrame returns false when the frame should be skipped, in which case nothing is
            // rendered.
            if (renderer.beginFrame(chain, frameTimeNanos)) {
                renderer.render(view)
                renderer.endFrame()
            }
        }
    }

    /**
     * Both native libraries are initialised before the engine or any loader is created.
     */
    init {
        Filament.init()
        Gltfio.init()
        engine = Engine.create()
        renderer = engine.createRenderer()
        scene = engine.createScene()
        view = engine.createView()
        cameraEntity = EntityManager.get().create()
        camera = engine.createCamera(cameraEntity)
        view.scene = scene
        view.camera = camera
        // The background colour is unpacked from its packed RGB form, high byte red, into 0..1
        // channels with full alpha.
        renderer.clearOptions = renderer.clearOptions.apply {
            clear = true
            clearColor = floatArrayOf(
                (AnatomyPalette.background shr 16 and 0xFF) / 255f,
                (AnatomyPalette.background shr 8 and 0xFF) / 255f,
                (AnatomyPalette.background and 0xFF) / 255f,
                1f,
            )
        }
        // A head light: its direction follows the camera, so the side in view is always lit.
        light = EntityManager.get().create()
        // The initial direction is overwritten each frame by step, which points the light along
        // the camera's view.
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1f, 1f, 1f)
            .intensity(110_000f)
            .direction(0f, 0f, -1f)
            .castShadows(false)
            .build(engine, light)
        // Added directly to the scene and never tracked in inScene, so it stays lit for the
        // controller's whole life.
        scene.addEntity(light)
        materialProvider = UbershaderProvider(engine)
        assetLoader = AssetLoader(engine, materialProvider, EntityManager.get())
        resourceLoader = ResourceLoader(engine)

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Rendering starts only once this swap chain exists; the frame callback checks for
                // it.
                swapChain = engine.createSwapChain(holder.surface)
            }

            // The new size feeds the viewport, the projection aspect and all touch and callout
            // pixel maths.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
                width = w
                height = h
                view.viewport = Viewport(0, 0, w, h)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                swapChain?.let { engine.destroySwapChain(it) }
                // Waits for the GPU, so the surface is not used after this returns.
                engine.flushAndWait()
                swapChain = null
            }
        })
        // The listener returns true, consuming every touch, so the view receives the full down,
        // move and up sequence.
        @SuppressLint("ClickableViewAccessibility")
        surfaceView.setOnTouchListener { _, e -> touch(e); true }
    }

    // --- loading ----------------------------------------------------------------------------

    private fun load() {
        // Guards against a second load; a failed load is not retried.
        if (loadStarted) return
        loadStarted = true
        scope.launch {
            try {
                // Reading all GLB files and the stroke material happens on the IO dispatcher; the
                // engine work after it runs back on the main thread.
                val (files, strokeBytes) = withContext(Dispatchers.IO) {
                    AnatomySystem.entries.map { GlbParser.load(context, it) } to
                        context.assets.open("anatomy/stroke.filamat").use { it.readBytes() }
                }
                // The material is built from the compiled bytes copied into a direct buffer, as
                // the engine reads native memory.
                val material = Material.Builder().payload(direct(strokeBytes), strokeBytes.size).build(engine)
                strokeMaterial = material
                strokeInstance = material.createInstance().also {
                    // Every stroke tube shares this one instance, so all strokes have the
                    // palette's stroke colour.
                    it.setParameter(
                        "baseColor", Colors.RgbaType.SRGB,
                        (AnatomyPalette.stroke shr 16 and 0xFF) / 255f,
                        (AnatomyPalette.stroke shr 8 and 0xFF) / 255f,
                        (AnatomyPalette.stroke and 0xFF) / 255f,
                        1f,
                    )
                }
                // Files are added in AnatomySystem order; a file that fails throws and stops the
                // remaining ones, leaving loadError set.
                for (file in files) addFile(file)
                // Framing runs after all files are added so the home pose covers every part.
                frameModel()
                // Marks applied before the parts existed are copied onto them now, and their
                // stroke tubes built.
                syncParts()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                loadError = e.message ?: e.javaClass.simpleName
            } finally {
                // Runs on success, failure and cancellation alike, so loading never stays true
                // after the coroutine ends.
                loading = false
            }
        }
    }

    private fun addFile(file: GlbFile) {
        // A null asset throws, which load turns into loadError.
        val asset = assetLoader.createAsset(file.bytes) ?: error("The model could not be read.")
        resourceLoader.loadResources(asset)
        // The GLB bytes are released only after loadResources has used them.
        asset.releaseSourceData()
        assets += asset
        val rm = engine.renderableManager
        // Entities keyed by node name; if two share a name, the later one wins.
        val byName = asset.entities.associateBy { asset.getName(it) }
        for (glb in file.parts) {
            // A node the renderer did not load has nothing to show or to pick.
            val entity = byName[glb.nodeName] ?: continue
            // An instance of 0 means the entity has no renderable component, so there is no
            // material to tint.
            val instance = rm.getInstance(entity)
            if (instance == 0) continue
            // Only the first primitive's material instance is kept; step tints the part through
            // it.
            val part = AnatomyPart(glb.displayName, glb.system, entity, glb.mesh, rm.getMaterialInstanceAt(instance, 0))
            // Starting rgb, fromRgb and toRgb at the system colour makes the first fade begin from
            // that colour, not from black.
            part.rgb = glb.system.colour; part.fromRgb = part.rgb; part.toRgb = part.rgb
            parts += part
            showInScene(part, true)
        }
    }

    /** The home pose frames every part from the front. */
    private fun frameModel() {
        // With no parts the home pose stays at its default.
        if (parts.isEmpty()) return
        var lo = parts[0].mesh.min
        var hi = parts[0].mesh.max
        // Union of all part bounding boxes in model space.
        for (part in parts) { lo = V3.min(lo, part.mesh.min); hi = V3.max(hi, part.mesh.max) }
        // Looks along -Z from the +Z side with 10% padding around the largest half extent.
        val (eye, target) = fitCamera(lo, hi, V3(0f, 0f, 1f), FOV, 1.1f)
        home = Pose(target, eye.dist(target), 0f, 0f)
        // Setting all three poses jumps straight to home with no camera move.
        pose = home; fromPose = home; toPose = home
    }

    // --- marks ------------------------------------------------------------------------------

    /**
     * Takes [new] as the marks. With [emit] the change is reported through [onMarksChanged]; marks
     * from the caller pass false, so they are not echoed back.
     */
    fun apply(new: List<MuscleMark>, emit: Boolean) {
        // Runs whether or not the change is reported, so callers can compare with lastEmitted.
        marks = new
        lastEmitted = new
        // An external update that drops the focused mark ends the focus.
        if (!emit && focusedName != null && new.none { it.name == focusedName }) {
            resetDrawing()
            focusedName = null
            // Returning home keeps the current yaw and pitch, so the view recentres and zooms out
            // without turning.
            moveTo(home.copy(yaw = pose.yaw, pitch = pose.pitch))
        }
        // Rebuilds notes, anchors, sides and stroke tubes on every part, then restyles.
        syncParts()
        if (emit) onMarksChanged?.invoke(new)
    }

    /**
     * Every edit made here goes through this, so edits are always reported.
     */
    private fun set(list: List<MuscleMark>) = apply(list, true)

    fun focus(name: String) {
        // Only a part that already has a mark can be focused this way; other names are ignored.
        val mark = marks.firstOrNull { it.name == name } ?: return
        resetDrawing()
        focusedName = name
        // If the part has not loaded, focus still changes but the camera stays where it is.
        parts.firstOrNull { it.name == name }?.let { frameFocus(it, mark.side) }
        restyle()
    }

    fun unfocus() {
        resetDrawing()
        focusedName = null
        moveTo(home.copy(yaw = pose.yaw, pitch = pose.pitch))
        restyle()
    }

    fun draw(on: Boolean) {
        // Any stroke in progress is committed first, whether draw mode is being turned on or off.
        finishStroke()
        // Draw mode needs a focused part and an editable figure; otherwise the request ends up
        // off.
        drawing = on && focusedName != null && !readOnly
        // Leaving draw mode drops the redo stack.
        if (!drawing) redoStrokes = emptyList()
    }

    private fun resetDrawing() {
        // Removes the live tube without saving its points; finishStroke is the path that commits a
        // stroke.
        dropLive()
        current = emptyList()
        redoStrokes = emptyList()
        drawing = false
    }

    fun setNote(text: String) {
        if (readOnly) return
        // Without a focused part, or when it has no mark, the note is unchanged and nothing is
        // reported.
        val name = focusedName ?: return
        set(marks.map { if (it.name == name) it.copy(note = text) else it })
    }

    fun undoStroke() {
        if (readOnly) return
        val mark = focusedMark ?: return
        val stroke = mark.strokes.lastOrNull() ?: return
        // Saved as V3 points, the form redo and the tubes use; redo converts them back with
        // toPoint.
        redoStrokes = redoStrokes + listOf(stroke.map { V3.of(it) })
        set(marks.map { if (it.name == mark.name) it.copy(strokes = it.strokes.dropLast(1)) else it })
    }

    fun redoStroke() {
        if (readOnly) return
        val mark = focusedMark ?: return
        val stroke = redoStrokes.lastOrNull() ?: return
        // Popped before the edit, so each redo restores exactly one undone stroke.
        redoStrokes = redoStrokes.dropLast(1)
        set(marks.map {
            if (it.name == mark.name) it.copy(strokes = it.strokes + listOf(stroke.map { p -> p.toPoint() })) else it
        })
    }

    fun clearFocusedStrokes() {
        if (readOnly) return
        // Drawing is reset even when the mark has no strokes to clear.
        resetDrawing()
        val mark = focusedMark ?: return
        // With nothing to clear, no change is reported.
        if (mark.strokes.isEmpty()) return
        set(marks.map { if (it.name == mark.name) it.copy(strokes = emptyList()) else it })
    }

    fun removeMark() {
        if (readOnly) return
        resetDrawing()
        val name = focusedName ?: return
        // Focus is cleared before the edit so the restyle inside apply already treats the part as
        // unfocused.
        focusedName = null
        moveTo(home.copy(yaw = pose.yaw, pitch = pose.pitch))
        set(marks.filter { it.name != name })
    }

    // --- view -------------------------------------------------------------------------------

    fun setVisible(system: AnatomySystem, on: Boolean) {
        // Restyle fades the system's parts in or out; hidden parts are also skipped by picking.
        visible = visible + (system to on)
        restyle()
    }

    fun isolateMarked(on: Boolean) {
        isolate = on
        restyle()
    }

    /**
     * Yaw 0 looks at the front; the turn stops wherever the shorter way round reaches it.
     */
    fun showFront() = turnTo(0f)

    fun showBack() = turnTo(PI.toFloat())

    /** Pixels the toolbar covers at the top and the focus panel at the bottom. */
    fun setBand(top: Int, bottom: Int) {
        // Takes effect through shift on the next frame and the next ray or projection.
        bandTop = top
        bandBottom = bottom
    }

    fun dispose() {
        // Stops the frame loop before anything the loop uses is destroyed.
        active = false
        // Cancels a load still running so it cannot add assets after this teardown.
        scope.cancel()
        // Copies the keys because destroyTube removes entries from the map.
        for (entity in tubes.keys.toList()) destroyTube(entity)
        for (asset in assets) {
            scene.removeEntities(asset.entities)
            assetLoader.destroyAsset(asset)
        }
        assets.clear()
        parts.clear()
        // The material instance goes before the material it was created from.
        strokeInstance?.let { engine.destroyMaterialInstance(it) }
        strokeMaterial?.let { engine.destroyMaterial(it) }
        resourceLoader.destroy()
        assetLoader.destroy()
        // The provider's materials are destroyed before the provider itself.
        materialProvider.destroyMaterials()
        materialProvider.destroy()
        engine.destroyEntity(light)
        EntityManager.get().destroy(light)
        // Covers a surface that still exists at this point; surfaceDestroyed handles the usual
        // case.
        swapChain?.let { engine.destroySwapChain(it) }
        swapChain = null
        engine.destroyRenderer(renderer)
        engine.destroyView(view)
        engine.destroyScene(scene)
        engine.destroyCameraComponent(cameraEntity)
        EntityManager.get().destroy(cameraEntity)
        // The engine goes last, after every object it created has been destroyed.
        engine.destroy()
    }

    // --- parts ------------------------------------------------------------------------------

    /** Copies note, anchor, side and strokes of each mark onto its part, then restyles. */
    private fun syncParts() {
        for (part in parts) {
            // Looked up by name, so each mark applies to every part that shares its name.
            val mark = marks.firstOrNull { it.name == part.name }
            part.note = mark?.note ?: ""
            part.anchor = mark?.anchor?.let { V3.of(it) }
            // A part without a mark defaults to front.
            part.side = mark?.side ?: "front"
            val wanted = mark?.strokes?.map { s -> s.map { V3.of(it) } } ?: emptyList()
            // When any stroke differs, every tube on the part is destroyed and rebuilt, not only
            // the changed one.
            if (part.strokes.map { it.first } != wanted) {
                part.strokes.forEach { destroyTube(it.second) }
                part.strokes.clear()
                // buildTube returns 0 when there are fewer than two points or no material yet;
                // those zero entries are kept and skipped when showing or destroying.
                wanted.forEach { part.strokes += it to buildTube(it) }
            }
        }
        restyle()
    }

    /** Starts a fade on every part whose wanted look changed. */
    private fun restyle() {
        val now = SystemClock.uptimeMillis()
        // Set of marked names, so each part's lookup is a hash test rather than a scan of the
        // list.
        val marked = marks.mapTo(HashSet()) { it.name }
        val focused = focusedName
        for (part in parts) {
            // A system missing from the map counts as visible; with isolate on, only marked or
            // focused parts stay shown.
            val shown = visible[part.system] != false && (!isolate || part.name in marked || part.name == focused)
            val rgb = if (part.name in marked || part.name == focused) AnatomyPalette.marked else part.system.colour
            // Hidden parts fade to 0; with a focus, every other shown part drops to DIMMED.
            val opacity = if (!shown) 0f else if (focused != null && part.name != focused) DIMMED else 1f
            // The wanted look as one string; a fade restarts only when it changes, so calling
            // restyle again with the same state leaves running fades alone.
            val key = "$shown:$rgb:$opacity"
            if (key == part.styleKey) continue
            part.styleKey = key
            part.shown = shown
            // Fades start from the current opacity and colour, so a look changed mid-fade carries
            // on from where it is without jumping.
            part.fromOpacity = part.opacity; part.toOpacity = opacity
            part.fromRgb = part.rgb; part.toRgb = rgb
            part.fadeT0 = now
        }
    }

    private fun showInScene(part: AnatomyPart, on: Boolean) {
        // The part's entity plus its stroke tubes, leaving out the zero placeholders of strokes
        // that have no tube.
        val entities = listOf(part.entity) + part.strokes.map { it.second }.filter { it != 0 }
        for (entity in entities) {
            // The add or remove only reaches the scene when inScene actually changes.
            if (on && inScene.add(entity)) scene.addEntity(entity)
            if (!on && inScene.remove(entity)) scene.removeEntity(entity)
        }
    }

    private fun buildTube(points: List<V3>): Int {
        // Before the stroke material loads, no tube can be built and 0 is returned.
        val instance = strokeInstance ?: return 0
        // One point has no segment to draw.
        if (points.size < 2) return 0
        // Tube radius of 0.003 model units around the smoothed curve through the points.
        val g = tubeGeometry(points, 0.003f)
        // Positions hold three floats per vertex.
        val vertexCount = g.positions.size / 3
        val tangents = FloatArray(vertexCount * 4)
        for (v in 0 until vertexCount) {
            // Each vertex normal becomes a four-float quaternion, the form the TANGENTS attribute
            // takes.
            normalToQuat(g.normals[v * 3], g.normals[v * 3 + 1], g.normals[v * 3 + 2]).copyInto(tangents, v * 4)
        }
        // Two buffers: FLOAT3 positions with a 12-byte stride and FLOAT4 tangent quaternions with
        // a 16-byte stride.
        val vb = VertexBuffer.Builder().bufferCount(2).vertexCount(vertexCount)
            .attribute(VertexBuffer.VertexAttribute.POSITION, 0, VertexBuffer.AttributeType.FLOAT3, 0, 12)
            .attribute(VertexBuffer.VertexAttribute.TANGENTS, 1, VertexBuffer.AttributeType.FLOAT4, 0, 16)
            .build(engine)
        vb.setBufferAt(engine, 0, direct(g.positions))
        vb.setBufferAt(engine, 1, direct(tangents))
        // 32-bit indices, matching the IntArray from tubeGeometry.
        val ib = IndexBuffer.Builder().indexCount(g.indices.size)
            .bufferType(IndexBuffer.Builder.IndexType.UINT).build(engine)
        ib.setBuffer(engine, direct(g.indices))
        val entity = EntityManager.get().create()
        // Centre and half extents of the tube's own bounds, as Box expects.
        val centre = (g.min + g.max) * 0.5f
        val half = (g.max - g.min) * 0.5f
        RenderableManager.Builder(1)
            .boundingBox(Box(centre.x, centre.y, centre.z, half.x, half.y, half.z))
            .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vb, ib)
            .material(0, instance)
            .build(engine, entity)
        // Kept so destroyTube can free the buffers with the entity.
        tubes[entity] = vb to ib
        scene.addEntity(entity)
        inScene += entity
        // Also added to the scene here, so a new tube shows before any restyle.
        return entity
    }

    private fun destroyTube(entity: Int) {
        // 0 marks a missing tube, so placeholders pass through harmlessly.
        if (entity == 0) return
        if (inScene.remove(entity)) scene.removeEntity(entity)
        engine.destroyEntity(entity)
        EntityManager.get().destroy(entity)
        // Only tubes made by buildTube have buffers; the entity is destroyed either way.
        tubes.remove(entity)?.let { (vb, ib) ->
            engine.destroyVertexBuffer(vb)
            engine.destroyIndexBuffer(ib)
        }
    }

    private fun dropLive() {
        // Resetting liveTube to 0 keeps a second call from destroying the same entity again.
        destroyTube(liveTube)
        liveTube = 0
    }

    // --- camera -----------------------------------------------------------------------------

    private fun moveTo(to: Pose) {
        // Starting from the current pose lets a new move interrupt one in flight without a jump.
        fromPose = pose
        toPose = to
        poseT0 = SystemClock.uptimeMillis()
    }

    /** Turns to [yaw] by the shorter way round. */
    private fun turnTo(yaw: Float) {
        val full = 2 * PI.toFloat()
        // Adds whole turns to the wanted yaw to land nearest the current target yaw; with
        // toPose.yaw 7.0 and showBack's π, (7.0 - 3.14) / 6.28 rounds to 1, giving about 9.42, a
        // 2.42 radian turn instead of 3.86.
        val nearest = yaw + full * ((toPose.yaw - yaw) / full).roundToInt()
        moveTo(toPose.copy(yaw = nearest, pitch = 0f))
    }

    /** Frames [part] from the side its mark was made on. */
    private fun frameFocus(part: AnatomyPart, side: String) {
        // Any side other than back frames from the front.
        val sign = if (side == "back") -1f else 1f
        // Frames from +Z or -Z with 60% padding, looser than the 10% of the home frame.
        val (eye, target) = fitCamera(part.mesh.min, part.mesh.max, V3(0f, 0f, sign), FOV, 1.6f)
        // Never closer than a fifth of the home distance, so a tiny part is not filled edge to edge.
        val distance = maxOf(eye.dist(target), home.distance / 5f)
        val full = 2 * PI.toFloat()
        // Yaw 0 sees the front and π the back; the next line picks the equivalent nearest the
        // current yaw.
        val yaw = if (sign > 0) 0f else PI.toFloat()
        val nearest = yaw + full * ((pose.yaw - yaw) / full).roundToInt()
        moveTo(Pose(target, distance, nearest, 0f))
    }

    /** Eye, forward, right and up of the current pose. */
    private fun basis(): Array<V3> {
        val eye = pose.eye
        val forward = (pose.target - eye).normalized()
        val right = forward.cross(V3(0f, 1f, 0f)).normalized()
        val up = right.cross(forward)
        return arrayOf(eye, forward, right, up)
    }

    /** Vertical shift in NDC that centres the target in the band between toolbar and panel. */
    private val shift: Float get() = if (height == 0) 0f else (bandBottom - bandTop).toFloat() / height

    private fun ray(x: Float, y: Float): Ray {
        val (eye, forward, right, up) = basis()
        // Tangent of half the vertical field of view: 30 degrees gives tan(15°), about 0.268.
        val half = tan(FOV * PI.toFloat() / 360f)
        val aspect = width.toFloat() / height
        // Maps pixel 0 to -1 and width to 1; y is flipped so the top edge is 1, then shift is
        // removed to match the camera shift.
        val ndcX = 2f * x / width - 1f
        val ndcY = 1f - 2f * y / height - shift
        return Ray(eye, (forward + right * (ndcX * half * aspect) + up * (ndcY * half)).normalized())
    }

    /** Surface pixel of [p], or null when it lies behind the camera. */
    private fun project(p: V3): Offset? {
        val (eye, forward, right, up) = basis()
        val v = p - eye
        val depth = v.dot(forward)
        // Points at or behind the 0.01 near plane used in step get no pixel.
        if (depth <= 0.01f) return null
        val half = tan(FOV * PI.toFloat() / 360f)
        val aspect = width.toFloat() / height
        // Inverse of ray: dividing by depth and the half extents gives NDC, then shift is added
        // back.
        val ndcX = v.dot(right) / (depth * half * aspect)
        val ndcY = v.dot(up) / (depth * half) + shift
        // NDC to pixels: x -1..1 maps to 0..width, y 1..-1 maps to 0..height.
        return Offset((ndcX + 1f) / 2f * width, (1f - ndcY) / 2f * height)
    }

    /** Nearest shown part under the ray. */
    private fun pick(ray: Ray, only: AnatomyPart? = null): Pair<AnatomyPart, Hit>? {
        var best: Pair<AnatomyPart, Hit>? = null
        for (part in parts) {
            if (!part.shown || (only != null && part !== only)) continue
            val hit = part.mesh.intersect(ray) ?: continue
            if (best == null || hit.t < best.second.t) best = part to hit
        }
        return best
    }

    // --- frames -----------------------------------------------------------------------------

    private fun step(now: Long) {
        // Eased progress of the camera move: 225 ms into a 450 ms move gives 0.5, and 112.5 ms
        // gives 0.0625.
        val k = easeInOutCubic(((now - poseT0).toFloat() / CAMERA_MS).coerceIn(0f, 1f))
        pose = fromPose.mix(toPose, k)
        // A positive cosine of yaw means the eye is on the +Z side, the front; yaw π gives -1.
        val sign = if (cos(pose.yaw) > 0f) 1 else -1
        // Assigned only when it changes so Compose readers are not invalidated each frame.
        if (sign != lastViewSign) lastViewSign = sign
        if (width > 0 && height > 0) {
            val eye = pose.eye
            // Near 0.01 and far 100 model units; recomputed each frame so a new surface size takes
            // effect at once.
            camera.setProjection(FOV.toDouble(), width.toDouble() / height, 0.01, 100.0, Camera.Fov.VERTICAL)
            camera.setShift(0.0, shift.toDouble())
            camera.lookAt(
                eye.x.toDouble(), eye.y.toDouble(), eye.z.toDouble(),
                pose.target.x.toDouble(), pose.target.y.toDouble(), pose.target.z.toDouble(),
                0.0, 1.0, 0.0,
            )
            val lm = engine.lightManager
            val d = (pose.target - eye).normalized()
            // The light points from the eye to the target, so whatever side is in view is lit.
            lm.setDirection(lm.getInstance(light), d.x, d.y, d.z)
        }
        for (part in parts) {
            // Skips parts whose fade window has passed and whose values already reached the
            // target.
            if (now - part.fadeT0 > FADE_MS && part.opacity == part.toOpacity && part.rgb == part.toRgb) continue
            // Eased fade progress over FADE_MS since the fade started.
            val f = easeInOutCubic(((now - part.fadeT0).toFloat() / FADE_MS).coerceIn(0f, 1f))
            part.opacity = part.fromOpacity + (part.toOpacity - part.fromOpacity) * f
            // Colour and opacity follow the same eased fraction.
            part.rgb = mixRgb(part.fromRgb, part.toRgb, f)
            part.materialInstance.setParameter(
                "baseColorFactor", Colors.RgbaType.SRGB,
                (part.rgb shr 16 and 0xFF) / 255f, (part.rgb shr 8 and 0xFF) / 255f, (part.rgb and 0xFF) / 255f,
                part.opacity,
            )
            // A part leaves the scene once it has faded out, so it costs nothing while hidden.
            showInScene(part, part.opacity > 0f || part.toOpacity > 0f)
        }
        updateCallouts()
    }

    private fun updateCallouts() {
        if (width == 0 || height == 0) return
        // Only parts with a note get a card, and the focused part is left out.
        val next = parts.filter { it.note.isNotEmpty() && it.name != focusedName }.mapNotNull { part ->
            val at = project(part.anchor ?: part.mesh.center) ?: return@mapNotNull null
            // Anchors in the left half pin to the left edge: with a width of 1080, x = 300 gives a
            // pin at (0, 300).
            val left = at.x < width / 2f
            // The pin goes to the edge on the anchor's side; the layer clamps it so the card fits.
            AnatomyCallout(
                part.name, part.note, at, Offset(if (left) 0f else width.toFloat(), at.y), left,
                part.shown && at.x in 0f..width.toFloat() && at.y in 0f..height.toFloat(),
            )
        }
        // Assigned only on change, as this runs every frame.
        if (next != callouts) callouts = next
    }

    // --- touch ------------------------------------------------------------------------------

    private fun touch(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A fresh gesture: all positions reset and moved cleared; in draw mode the first
                // point is sampled at once.
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y; moved = false
                if (drawing) sample(e.x, e.y)
            }
            MotionEvent.ACTION_MOVE -> {
                // Once past the slop the gesture stays a drag, even if the pointer comes back.
                if (abs(e.x - downX) > slop || abs(e.y - downY) > slop) moved = true
                if (drawing) {
                    sample(e.x, e.y)
                } else if (moved) {
                    // Dragging takes over from any camera move in flight.
                    val p = toPose.copy(
                        yaw = pose.yaw - (e.x - lastX) * ROTATE,
                        pitch = (pose.pitch + (e.y - lastY) * ROTATE).coerceIn(-1.3f, 1.3f),
                        target = pose.target, distance = pose.distance,
                    )
                    // Setting all three poses stops any move in flight, since step then mixes two
                    // equal poses.
                    pose = p; fromPose = p; toPose = p
                }
                // Rotation works from the delta since the last move event, not from the touch-down
                // point.
                lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_UP -> {
                // A drag that moved past the slop is never treated as a tap.
                if (drawing) finishStroke() else if (!moved) tap(e.x, e.y)
            }
            // A cancelled gesture still commits its stroke but never counts as a tap.
            MotionEvent.ACTION_CANCEL -> if (drawing) finishStroke()
        }
    }

    private fun tap(x: Float, y: Float) {
        if (drawing || width == 0 || height == 0) return
        val hit = pick(ray(x, y))
        // A miss or a part that isn't a muscle clears the focus.
        if (hit == null || hit.first.system != AnatomySystem.muscle) {
            if (focusedName != null) unfocus()
            return
        }
        val (part, at) = hit
        // A previous focus's live stroke and redo stack are dropped before the focus changes.
        resetDrawing()
        focusedName = part.name
        // The side a new mark records comes from which side the camera is on now.
        val side = if (lastViewSign > 0) "front" else "back"
        // An existing mark is framed from its recorded side, not the current view.
        frameFocus(part, marks.firstOrNull { it.name == part.name }?.side ?: side)
        // Read-only figures focus and dim but add no mark and report nothing.
        if (readOnly) { restyle(); return }
        if (marks.any { it.name == part.name }) {
            set(marks) // fire the callback
            return
        }
        set(marks + MuscleMark(part.name, side, anchor = at.point.toPoint()))
    }

    private fun sample(x: Float, y: Float) {
        val name = focusedName ?: return
        // Also needs a drawn surface; before the first size change there is no ray to cast.
        if (readOnly || !drawing || width == 0 || height == 0) return
        // Only the focused part is hit-tested, so strokes stay on that one muscle.
        val part = parts.firstOrNull { it.name == name } ?: return
        // A drag that leaves this muscle closes the stroke.
        val hit = pick(ray(x, y), part)?.second ?: run { finishStroke(); return }
        // Lift the point slightly off the surface toward the viewer.
        val w = hit.point + hit.normal * 0.004f
        val last = current.lastOrNull()
        // Points closer than 0.0015 to the previous one are skipped, so a slow drag does not pile
        // them up.
        if (last != null && last.dist(w) < 0.0015f) return
        // Every kept point rebuilds the whole live tube from all the points so far.
        current = current + w
        dropLive()
        liveTube = buildTube(current)
    }

    private fun finishStroke() {
        // The points are taken and cleared first so the live state is empty however the method
        // returns.
        val stroke = current
        val name = focusedName
        current = emptyList()
        dropLive()
        // A single point is not a stroke. The mark may also have gone while it was drawn.
        if (stroke.size <= 1 || name == null) return
        // Nothing is saved if the mark was removed while the stroke was drawn.
        if (marks.none { it.name == name }) return
        // A new stroke makes the undone ones unreachable, so they are dropped.
        redoStrokes = emptyList()
        set(marks.map { mark ->
            if (mark.name == name) mark.copy(strokes = mark.strokes + listOf(stroke.map { it.toPoint() })) else mark
        })
    }

    /**
     * Blends each 8-bit channel separately: from 0x000000 to 0xFF0000 at k 0.5, red is 127.5,
     * rounded to 128, giving 0x800000.
     */
    private fun mixRgb(a: Int, b: Int, k: Float): Int {
        fun ch(shift: Int): Int {
            val x = a shr shift and 0xFF
            val y = b shr shift and 0xFF
            return (x + (y - x) * k).roundToInt() and 0xFF
        }
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /**
     * Rewound after the put so the engine reads from the first byte.
     */
    private fun direct(values: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(values.size).order(ByteOrder.nativeOrder()).put(values).also { it.rewind() }

    /**
     * Written through a float view, which leaves the byte buffer's own position at 0, so no rewind
     * is needed.
     */
    private fun direct(values: FloatArray): ByteBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
            .also { it.asFloatBuffer().put(values) }

    /**
     * Same as the float form: the int view leaves the byte buffer's own position at 0.
     */
    private fun direct(values: IntArray): ByteBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
            .also { it.asIntBuffer().put(values) }
}
