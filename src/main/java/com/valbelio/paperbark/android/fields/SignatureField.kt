/*
 * Renders a read-only signature field and a freehand pad for drawing one. SignatureField shows the
 * passed png as an image when it decodes, and otherwise shows one of two captions depending on
 * whether settings already hold a signature. SignaturePad appends drag points to a stroke list
 * that the caller owns. It bumps a state counter so the Canvas redraws, and reports the canvas
 * pixel size on every draw so the caller can size its output to match.
 */
package com.valbelio.paperbark.android.fields

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.FieldLabel
import com.valbelio.paperbark.android.ui.components.CardShape
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont

/**
 * A signature field. The user's drawn signature is global, stored once in
 * `Settings.signaturePng`; a signature field holds just a label. If no signature
 * has been created yet, the field nudges toward Settings.
 *
 * The png value passed in is rendered read-only when present.
 */
@Composable
fun SignatureField(label: String, png: String?) {
    val store = LocalStore.current
    val p = LocalPb.current
    // Settings are read here so the caption can tell whether a signature has been saved.
    val settings by store.settings.observe()

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        FieldLabel(label)
        // Keyed on png, so decoding re-runs only when the string changes. A null png gives a null
        // bitmap and falls through to the captions.
        val bitmap = remember(png) { png?.let { SignaturePng.decode(it) } }
        when {
            // Branch order matters: a decoded image wins even when settings hold no signature.
            bitmap != null -> Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Signature",
                modifier = Modifier.height(80.dp),
                contentScale = ContentScale.Fit,
            )
            // Nothing was passed to show and no signature is saved, so the user is pointed to
            // Settings.
            settings.signaturePng == null -> Text(
                "Draw your signature once in Settings; it's stamped when you sign & lock.",
                color = p.inkMuted,
                style = PbFont.caption,
            )
            else -> Text(
                "Stamped on sign & lock.",
                color = p.inkMuted,
                style = PbFont.caption,
            )
        }
    }
}

/**
 * A freehand drawing canvas. Captures points on drag into [strokes], one list
 * per drag, and reports the canvas size through [onSizeReady] on every draw.
 */
@Composable
fun SignaturePad(
    strokes: MutableList<MutableList<Offset>>,
    modifier: Modifier = Modifier,
    onSizeReady: (Int, Int) -> Unit,
) {
    val p = LocalPb.current
    // Observable revision so the Canvas redraws as we draw.
    var version by remember { mutableStateOf(0) }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(CardShape)
            .background(p.paper)
            .border(1.dp, p.bark, CardShape)
            .pointerInput(Unit) {
                // With the Unit key, the detector is installed once and keeps the strokes list
                // from the first composition, so the caller must pass that same list on later
                // recompositions.
                detectDragGestures(
                    onDragStart = { offset ->
                        strokes.add(mutableStateListOf(offset))
                        version++
                    },
                    onDrag = { change, _ ->
                        strokes.lastOrNull()?.add(change.position)
                        version++
                    },
                )
            },
    ) {
        // Runs on every redraw, which includes each added point, and passes sizes in pixels
        // truncated toward zero; for example, 412.7 becomes 412.
        onSizeReady(size.width.toInt(), size.height.toInt())
        // Reading the revision ties this draw to stroke changes.
        @Suppress("UNUSED_EXPRESSION") version
        for (stroke in strokes) {
            // Skipped because the path below needs stroke[0].
            if (stroke.isEmpty()) continue
            val path = Path().apply {
                moveTo(stroke[0].x, stroke[0].y)
                // Points are joined in capture order with straight segments.
                for (i in 1 until stroke.size) lineTo(stroke[i].x, stroke[i].y)
            }
            drawPath(path, color = p.ink, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            // A one-point stroke has no segment to draw, so a dot with a 1.5dp radius stands in
            // for it, matching the 3dp stroke width.
            if (stroke.size == 1) drawCircle(p.ink, radius = 1.5.dp.toPx(), center = stroke[0])
        }
    }
}
