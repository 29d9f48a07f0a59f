/*
 * Renders the shared muscle plates side by side into one bitmap, with each mark's tint and pen
 * strokes drawn over them. The work runs on the Default dispatcher and first waits for the shared
 * plate set to load. Before anything is drawn, every stroke is checked: each mark with strokes
 * must have a part on some plate, and each segment must fit on one plate. If a check fails, the
 * whole call fails with an IllegalArgumentException. Marks that have no part but also no strokes
 * pass the checks and are returned in the result's name set.
 */
package com.valbelio.paperbark.android.anatomy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.ui.graphics.asAndroidBitmap
import com.valbelio.paperbark.domain.MuscleMark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The front and back plates side by side as a single image, with each mark's
// tint and strokes drawn onto it.
internal object AnatomySnapshot {

    // The image, and the names of marks that no plate has a part for.
    data class Result(val image: Bitmap, val unrenderedNames: Set<String>)

    suspend fun render(context: Context, marks: List<MuscleMark>): Result =
        withContext(Dispatchers.Default) {
            val plates = PlateSet.shared(context, PlateSet.Layer.muscle).await()

            /**
             * A mark counts as unrendered when its name has no id, or when no plate's parts
             * contain that id.
             */
            val unrendered = marks.filter { mark ->
                val id = plates.idByName[mark.name] ?: return@filter true
                !plates.plates.any { it.parts.containsKey(id) }
            }.map { it.name }.toSet()

            // Every drawing must be shown somewhere or refuse.
            for (mark in marks) {
                for (stroke in mark.strokes) {
                    // This also refuses strokes of one point or none, so every accepted stroke has
                    // at least one segment.
                    require(mark.name !in unrendered && stroke.size > 1) {
                        "A drawing cannot be shown in this PDF. Use an encrypted backup to keep the complete record."
                    }
                    for ((from, to) in stroke.zipWithNext()) {
                        // Both ends of a segment must be shown by the same plate, so no line is
                        // split across the front and back.
                        require(plates.plates.any {
                            it.shows(V3(from.x, from.y, from.z)) && it.shows(V3(to.x, to.y, to.z))
                        }) {
                            "A drawing cannot be shown in this PDF. Use an encrypted backup to keep the complete record."
                        }
                    }
                }
            }

            val wide = 1_000f
            /**
             * The 24 is the gap between the two plates. For example, 1000 minus 24 is 976, and
             * half of that is 488.
             */
            val half = (wide - 24f) / 2
            /**
             * The front plate's width sets the scale for both plates. For example, a front width
             * of 976 gives a scale of 0.5.
             */
            val scale = half / plates.front.width
            /**
             * The 34 leaves room for the label band above the plates. A front height of 2000 at
             * scale 0.5 gives a bitmap height of 1034.
             */
            val height = plates.front.height * scale + 34f
            val image = Bitmap.createBitmap(wide.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            canvas.drawColor(0xFFFFFFFF.toInt())

            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

            plates.plates.forEachIndexed { index, plate ->
                val x0 = index * (half + 24f)
                paint.color = 0xFF444444.toInt()
                paint.textSize = 22f
                // Only the first plate is labelled Front. Every later plate is labelled Back.
                canvas.drawText(if (index == 0) "Front" else "Back", x0, 25f, paint)
                // save and restore bracket the translate and scale, so the transform does not
                // build up from one plate to the next.
                canvas.save()
                canvas.translate(x0, 34f)
                canvas.scale(scale, scale)
                canvas.drawBitmap(plate.image, 0f, 0f, paint)

                for (mark in marks) {
                    val id = plates.idByName[mark.name] ?: continue
                    // tint may return null. When it does not, the tint is drawn at its own x and
                    // y, which are in plate coordinates because the canvas is already scaled.
                    plate.tint(id, false)?.let {
                        canvas.drawBitmap(it.image.asAndroidBitmap(), it.x, it.y, paint)
                    }
                    paint.color = 0xFF3E8E5A.toInt()
                    paint.strokeWidth = 5f / scale
                    paint.style = Paint.Style.STROKE
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.strokeJoin = Paint.Join.ROUND
                    for (stroke in mark.strokes) {
                        // A drawing no plate shows is refused in full, above. On
                        // this plate the pen lifts wherever a point falls outside it.
                        val path = Path()
                        var pen = false
                        for (point in stroke) {
                            val at = V3(point.x, point.y, point.z)
                            // Suppose points A, B and C come in that order, and B is off this
                            // plate. The path then moves to A, skips B, and moves to C, so no line
                            // crosses the gap.
                            if (!plate.shows(at)) { pen = false; continue }
                            val pixel = plate.pixel(at)
                            if (pen) path.lineTo(pixel.x, pixel.y) else path.moveTo(pixel.x, pixel.y)
                            pen = true
                        }
                        canvas.drawPath(path, paint)
                    }
                    // The style goes back to FILL so the next label's text is drawn filled, not
                    // outlined.
                    paint.style = Paint.Style.FILL
                }
                canvas.restore()
            }
            Result(image, unrendered)
        }
}
