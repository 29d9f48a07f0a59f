/*
 * Draws the panel-styled controls for a drawing mode. PanelButton renders one clickable label
 * whose fill, border and text colour follow its flags. DrawBar lays three of them out in a
 * rounded, translucent strip, with the caller supplying each enabled state and callback.
 */
package com.valbelio.paperbark.android.anatomy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.theme.PbFont

/**
 * These colours are shared by both composables: panel is the button fill and, at 92% alpha, the
 * bar backdrop, while line is the default border.
 */
private val panel = Color(0xFFFFFCF8)
private val line = Color(0xFFD9CFC4)
private val ink = Color(0xFF2B2622)
private val leaf = Color(0xFF3E8E5A)
private val rust = Color(0xFFB8452E)
private val shape = RoundedCornerShape(8.dp)

/** A rounded panel-styled button, filled in leaf green when [prominent]. */
@Composable
fun PanelButton(
    text: String,
    prominent: Boolean = false,
    destructive: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clip comes before background so the fill takes the rounded shape, and clickable comes before
    // padding so the padded area also reacts to touch. When disabled, the button fades to 45% and
    // ignores clicks.
    Box(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(if (prominent) leaf else panel)
            .border(
                width = 1.dp,
                color = if (prominent) Color.Transparent
                else if (destructive) rust.copy(alpha = 0.6f) else line,
                shape = shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // As with the border, prominent takes priority over destructive, so a button with both
        // flags shows white text on leaf green.
        Text(
            text = text,
            style = PbFont.label,
            color = if (prominent) Color.White else if (destructive) rust else ink,
        )
    }
}

/** A bar of Undo, Redo and Stop drawing buttons. */
@Composable
fun DrawBar(
    canUndo: Boolean,
    canRedo: Boolean,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onDone: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(panel.copy(alpha = 0.92f))
            .border(1.dp, line, RoundedCornerShape(10.dp))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PanelButton("Undo", enabled = canUndo, onClick = onUndo)
        PanelButton("Redo", enabled = canRedo, onClick = onRedo)
        // The weighted spacer takes the leftover width, which pushes Stop drawing to the far end
        // of the bar.
        Spacer(Modifier.weight(1f))
        PanelButton("Stop drawing", prominent = true, onClick = onDone)
    }
}
