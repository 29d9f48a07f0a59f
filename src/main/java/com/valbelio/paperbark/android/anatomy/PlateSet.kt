package com.valbelio.paperbark.android.anatomy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.math.abs

/**
 * The anatomy plates of one layer: a front and a back, each carrying
 * shaded artwork, a transparent wash, a per-pixel part-id channel and a
 * per-pixel depth channel. The plates and a JSON manifest are read from
 * the app's assets under `anatomy/plates/<layer>`.
 *
 * A pixel's id names the part drawn there; its depth gives the world
 * point it shows, so a world point can be checked against what a plate
 * actually draws at its pixel.
 */
internal class PlateSet private constructor(
    val layer: Layer,
    val front: Plate,
    val back: Plate,
    // Part id -> name and system.
    val names: Map<Int, PartInfo>,
    // Part names the manifest lists as muscles.
    val muscles: Set<String>,
) {
    enum class Layer {
        all, muscle, skeleton;
        val label get() = when (this) { all -> "All"; muscle -> "Muscles"; skeleton -> "Skeleton" }
    }

    /** Name and body system of a part. */
    @Serializable
    data class PartInfo(val name: String, val system: String)
    enum class Side(val key: String) { front("front"), back("back") }

    /**
     * The world-space extent of a plate and its size in pixels, so a
     * world point projects to a pixel for front and back in turn.
     */
    @Serializable
    data class Frame(
        val xmin: Float, val xmax: Float, val ymin: Float, val ymax: Float,
        val zmin: Float, val zmax: Float, val width: Int, val height: Int,
    )

    /**
     * Pixel geometry of one part on a plate: its bounding box
     * [x0,y0,x1,y1] and its pixel centroid [x,y].
     */
    @Serializable
    data class PartGeom(val bbox: List<Int>, val centroid: List<Float>, val pixels: Int)

    /** One plate: artwork, its tint wash, the id channel, and part geometry. */
    class Plate(
        val side: Side, val frame: Frame,
        val image: Bitmap, val wash: Bitmap,
        // Per-pixel part ids, width*height row-major; 0 is nothing.
        val ids: ShortArray,
        // Per-pixel depth, the same row-major grid: a 0..65535 ramp
        // across the frame's z range.
        val depth: ShortArray,
        val parts: Map<Int, PartGeom>,
    ) {
        val width get() = frame.width
        val height get() = frame.height
        val imageBitmap = image.asImageBitmap()
        val washBitmap = wash.asImageBitmap()
        private val tints = HashMap<Long, Tint>()

        fun id(x: Int, y: Int): Int =
            if (x < 0 || y < 0 || x >= width || y >= height) 0
            else ids[y * width + x].toInt() and 0xffff
        fun id(p: Offset): Int = id(p.x.toInt(), p.y.toInt())

        /** The world point a plate pixel shows, depth included; null where no part is drawn. */
        fun world(p: Offset): V3? {
            val x = p.x.toInt(); val y = p.y.toInt()
            if (id(x, y) == 0) return null
            val u = p.x / width; val v = p.y / height
            // The back plate is seen from behind, so x runs mirrored: with xmin -1, xmax 1 and u
            // 0.25, front gives -0.5 and back gives 0.5.
            val wx = if (side == Side.front) frame.xmin + u * (frame.xmax - frame.xmin)
                else frame.xmax - u * (frame.xmax - frame.xmin)
            val wy = frame.ymax - v * (frame.ymax - frame.ymin)
            // Raw depth 0 maps to zmin and 65535 to zmax; with z from 0 to 2, a raw 32768 gives
            // about 1.0.
            val wz = frame.zmin + (depth[y * width + x].toInt() and 0xffff) / 65535f *
                (frame.zmax - frame.zmin)
            return V3(wx, wy, wz)
        }

        /** The plate pixel a world point projects to. */
        fun pixel(w: V3): Offset {
            val u = if (side == Side.front) (w.x - frame.xmin) / (frame.xmax - frame.xmin)
                else (frame.xmax - w.x) / (frame.xmax - frame.xmin)
            val v = (frame.ymax - w.y) / (frame.ymax - frame.ymin)
            return Offset(u * width, v * height)
        }

        /**
         * Whether a world point is the surface this plate draws at its
         * pixel, within a small depth tolerance.
         */
        fun shows(w: V3): Boolean {
            // A point hidden behind another surface projects onto a pixel of different depth and
            // fails the tolerance, as does one projecting off the plate or onto an empty pixel.
            val d = world(pixel(w)) ?: return false
            return abs(d.z - w.z) < 0.015f
        }

        /** A part's pixel centroid. */
        fun centroid(id: Int): Offset? =
            parts[id]?.let { Offset(it.centroid[0], it.centroid[1]) }
        fun bounds(id: Int): Rect? =
            parts[id]?.let { Rect(it.bbox[0].toFloat(), it.bbox[1].toFloat(), it.bbox[2].toFloat(), it.bbox[3].toFloat()) }

        /**
         * A cached, part-shaped overlay over the part's bounding box,
         * filled where the id channel matches the part.
         */
        fun tint(id: Int, strong: Boolean): Tint? {
            // The part id is shifted left one bit and the strong flag fills bit 0, so the strong
            // and weak overlays of a part never share a key.
            val key = (id.toLong() shl 1) or (if (strong) 1 else 0)
            // The lock is held only for lookups and stores. Concurrent callers may each build the
            // same overlay, and the last one stored is kept.
            synchronized(tints) { if (tints.containsKey(key)) return tints[key] }
            val b = parts[id] ?: return null
            val x = b.bbox[0]; val y = b.bbox[1]; val bw = b.bbox[2] - x; val bh = b.bbox[3] - y
            // Missing parts and empty boxes return null without caching, so they are rechecked on
            // every call.
            if (bw <= 0 || bh <= 0) return null
            // Green fill, more opaque when strong.
            val argb = if (strong) 0xE03E8E5A.toInt() else 0xB03E8E5A.toInt()
            val px = IntArray(bw * bh)
            for (row in 0 until bh) {
                // The box's right and bottom edges are exclusive, since the width is x1 - x0.
                val src = (y + row) * width + x
                val dst = row * bw
                for (col in 0 until bw)
                    // Pixels of other parts inside the box stay 0, which is fully transparent.
                    if (ids[src + col].toInt() and 0xffff == id) px[dst + col] = argb
            }
            val t = Tint(Bitmap.createBitmap(px, bw, bh, Bitmap.Config.ARGB_8888).asImageBitmap(), x.toFloat(), y.toFloat())
            synchronized(tints) { tints[key] = t }
            return t
        }
    }

    /** A part's own silhouette at plate pixel [x,y], for drawing. */
    class Tint(val image: ImageBitmap, val x: Float, val y: Float)

    fun plate(side: Side) = if (side == Side.front) front else back
    val plates get() = listOf(front, back)
    /**
     * If two ids share a name, the later entry wins.
     */
    val idByName = names.entries.associate { it.value.name to it.key }

    @Serializable
    private data class Manifest(
        val ids: Map<String, PartInfo>,
        val front: Frame, val back: Frame,
        val muscles: List<String>,
        val parts: Map<String, Map<String, PartGeom>> = emptyMap(),
    )

    companion object {
        /**
         * A failed load stays in the map, so every later caller awaits the same failure.
         */
        private val loaders = HashMap<Layer, Deferred<PlateSet>>()

        /**
         * The shared decode-once loader for a layer; every caller gets
         * the same deferred instance.
         */
        @Synchronized
        fun shared(context: Context, layer: Layer = Layer.all): Deferred<PlateSet> =
            loaders.getOrPut(layer) {
                CoroutineScope(Dispatchers.IO)
                    .async { load(context.applicationContext, layer) }
            }

        private fun load(context: Context, layer: Layer): PlateSet {
            // Enum constant names are the asset directory names, so renaming a constant breaks
            // loading.
            val dir = "anatomy/plates/${layer.name}"
            val m = Json { ignoreUnknownKeys = true }
                .decodeFromString(Manifest.serializer(), bytes(context, dir, "plates.json").decodeToString())
            return PlateSet(layer, plate(m, context, dir, Side.front, m.front), plate(m, context, dir, Side.back, m.back),
                m.ids.entries.associate { it.key.toInt() to it.value }, m.muscles.toSet())
        }

        private fun bytes(context: Context, dir: String, name: String) =
            context.assets.open("$dir/$name").use { it.readBytes() }

        private fun plate(
            m: Manifest, context: Context, dir: String, side: Side, frame: Frame,
        ) = Plate(side, frame,
            // The artwork decodes as RGB_565.
            run {
                val jpg = bytes(context, dir, "${side.key}.jpg")
                val opts = BitmapFactory.Options().apply {
                    // RGB_565 takes two bytes per pixel against four for ARGB_8888 and carries no
                    // alpha.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                BitmapFactory.decodeByteArray(jpg, 0, jpg.size, opts)
                    ?: error("${side.key}.jpg")
            },
            bytes(context, dir, "${side.key}_wash.png").let {
                // The wash decodes with the default config, keeping its alpha.
                BitmapFactory.decodeByteArray(it, 0, it.size)
            } ?: error("${side.key}_wash.png"),
            Png16.read(bytes(context, dir, "${side.key}_id.png"), frame.width, frame.height),
            Png16.read(bytes(context, dir, "${side.key}_depth.png"), frame.width, frame.height),
            m.parts[side.key]?.entries?.associate { it.key.toInt() to it.value } ?: emptyMap())
    }
}
