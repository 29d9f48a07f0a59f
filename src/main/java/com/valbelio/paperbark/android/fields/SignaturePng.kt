/*
 * Turns strokes into a Base64 PNG and back: encode finds the strokes' bounding box, sizes a bitmap
 * to it at double scale, shifts the canvas to the box's corner and draws each stroke as a
 * round-capped path; decode recovers only the cropped bitmap.
 */
package com.valbelio.paperbark.android.fields

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64

import androidx.compose.ui.geometry.Offset

import java.io.ByteArrayOutputStream

/**
 * Renders captured signature strokes to a PNG (Base64), cropped to the strokes' bounds plus a
 * small margin and clamped to the given canvas size.
 */
object SignaturePng {

    /**
     * Malformed Base64 throws inside runCatching, and an undecodable image makes decodeByteArray
     * return null; both cases give null.
     */
    fun decode(b64: String): Bitmap? = runCatching {
        val b = Base64.decode(b64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(b, 0, b.size)
    }.getOrNull()

    fun encode(strokes: List<List<Offset>>, width: Int, height: Int, ink: Int): String {
        val all = strokes.flatten()
        // Bounds are doubled and padded by 6; e.g. x from 10 to 50 with width 100 gives left 14
        // and right 106, clamped to 100, so the crop is 86 pixels wide. With no points the box is
        // the whole doubled canvas.
        val left = ((all.minOfOrNull { it.x } ?: 0f) * 2f - 6f).coerceAtLeast(0f)
        val top = ((all.minOfOrNull { it.y } ?: 0f) * 2f - 6f).coerceAtLeast(0f)
        val right = ((all.maxOfOrNull { it.x } ?: width.toFloat()) * 2f + 6f).coerceAtMost(width * 2f)
        val bottom = ((all.maxOfOrNull { it.y } ?: height.toFloat()) * 2f + 6f).coerceAtMost(height * 2f)
        val w = (right - left).toInt().coerceAtLeast(1)
        val h = (bottom - top).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-left, -top)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; style = Paint.Style.STROKE; strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        // Stroke coordinates are drawn at twice their size in the PNG.
        val scale = 2f
        strokes.forEach { stroke ->
            if (stroke.isNotEmpty()) {
                val p = Path().apply {
                    moveTo(stroke[0].x * scale, stroke[0].y * scale)
                    stroke.drop(1).forEach { lineTo(it.x * scale, it.y * scale) }
                    // A single point gets a tiny segment so the round cap draws a dot.
                    if (stroke.size == 1) lineTo(stroke[0].x * scale + 0.1f, stroke[0].y * scale)
                }
                canvas.drawPath(p, paint)
            }
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
