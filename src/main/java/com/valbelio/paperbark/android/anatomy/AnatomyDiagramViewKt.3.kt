package com.valbelio.paperbark.android.anatomy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.theme.PbFont

private val panel = Color(0xFFFFFCF8)
private val line = Color(0xFFD9CFC4)
private val inkA = Color(0xFF2B2622)
private val mutedA = Color(0xFF6B625A)

// Focus panel for the poster: the title of the focused muscle, its note or
// note editor, the drawing buttons and the zoom hint.
@Composable
private fun FocusPanelPoster(
    state: PosterState,
) {

    val focusedMark = state.focusedMark

    // Modifier order matters: the outer padding is a margin outside the rounded panel, and clip,
    // background and border follow the same 6dp shape. heightIn caps the panel at 380dp and is
    // applied before verticalScroll, so longer content scrolls within that height. The inner
    // padding sits inside the scrolled area.
    Column(
        modifier = androidx.compose.ui.Modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(panel)
            .border(1.dp, line, RoundedCornerShape(6.dp))
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With nothing focused, the title is blank rather than hidden.
        val title = state.focused ?: ""
        Text(
            text = title,
            style = PbFont.title,
            color = inkA,
        )

        // When read-only, an absent or empty note shows nothing. The editor and drawing buttons
        // appear only when editable and a mark is focused.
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
                singleLine = true,
                modifier = androidx.compose.ui.Modifier.heightIn(max = 160.dp),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PanelButton(
                    text = "Draw",
                    onClick = { state.draw(true) },
                )
                // A null stroke list counts as zero, which keeps "Remove drawing" disabled until a
                // stroke exists.
                val strokeCount = focusedMark.strokes?.size ?: 0
                PanelButton(
                    text = "Remove drawing",
                    onClick = { state.clearStrokes() },
                    enabled = strokeCount > 0,
                )
            }
        }

        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!state.readOnly) {
                PanelButton(
                    text = "Remove mark",
                    onClick = { state.removeMark() },
                    secondary = true,
                )
            }
            // The weighted spacer pushes "Done" to the far end, even when "Remove mark" is hidden.
            Spacer(modifier = androidx.compose.ui.Modifier.weight(1f))
            PanelButton(
                text = "Done",
                onClick = { state.unfocus() },
                muted = true,
            )
        }

        // The gesture hint is shown only when editing is allowed.
        if (!state.readOnly) {
            Text(
                text = "Pinch to zoom · Draw then drag on the muscle",
                style = PbFont.caption,
                color = mutedA,
            )
        }
    }
}
