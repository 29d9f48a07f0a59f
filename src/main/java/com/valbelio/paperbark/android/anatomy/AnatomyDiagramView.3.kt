package com.valbelio.paperbark.android.anatomy

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val panel = Color(0xFFFFFCF8)
private val line = Color(0xFFD9CFC4)
private val inkA = Color(0xFF2B2622)
private val mutedA = Color(0xFF6B625A)

@Composable
private fun CalloutLayer(callouts: List<AnatomyCallout>, onTap: (String) -> Unit) {
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        // Must match the label Box's width(150.dp) below, or the edge clamp and left-side offset
        // stop lining up.
        val labelWidthPx = with(density) { 150.dp.toPx() }
        val gapPx = with(density) { 8.dp.toPx() }

        // Keep each pin far enough from the edges for its label to fit.
        val placed = callouts.filter { it.visible }.map { callout ->
            val pinX = if (callout.left) max(callout.pin.x, gapPx + labelWidthPx)
            else minOf(callout.pin.x, width - gapPx - labelWidthPx)
            // Coerced to zero so a very short box gives no negative bound.
            val maxY = (height - with(density) { 40.dp.toPx() }).coerceAtLeast(0f)
            // Capping at maxY keeps coerceIn from throwing when the box is shorter than 120dp,
            // since it rejects min above max.
            val minY = min(with(density) { 80.dp.toPx() }, maxY)
            val pinY = callout.pin.y.coerceIn(minY, maxY)
            callout.copy(pin = Offset(pinX, pinY))
        }

        // Drawn before the labels so each label sits over its line end.
        Canvas(Modifier.fillMaxSize()) {
            for (callout in placed) {
                drawLine(mutedA, callout.anchor, callout.pin, 1.2.dp.toPx())
                drawCircle(mutedA, 3.dp.toPx(), callout.anchor)
            }
        }
        for (callout in placed) {
            // Left labels end at the pin. With the pin clamped to at least 158dp, the label starts
            // at 8dp.
            val x = if (callout.left) callout.pin.x - labelWidthPx else callout.pin.x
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
