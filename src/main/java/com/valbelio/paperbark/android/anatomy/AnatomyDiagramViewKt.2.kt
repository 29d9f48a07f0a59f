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

private val panel: Color = Color(0xFFFFFCF8)

private val line: Color = Color(0xFFD9CFC4)

private val inkA: Color = Color(0xFF2B2622)

private val mutedA: Color = Color(0xFF6B625A)

/**
 * With z true the panel only shows the note; with z false it adds note editing, drawing controls
 * and mark removal.
 */
@Composable
private fun FocusPanel3D(controller: AnatomyController, z: Boolean) {
    // The first padding sits outside the clip and reads as a margin. The height cap comes before
    // verticalScroll so the scroll has a bounded viewport, and the last padding lies inside the
    // scrolled content.
    Column(
        modifier = Modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(panel)
            .border(1.dp, line,
                RoundedCornerShape(6.dp))
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null focused name renders as an empty title.
        Text(controller.getFocusedName() ?: "",
            style = PbFont.title, color = inkA)
        if (z) {
            val note = controller.getFocusedNote()
            // An empty note adds no blank line when only showing.
            if (note.isNotEmpty())
                Text(note, style = PbFont.body, color = inkA)
        } else {
            PbTextField(value = controller.getFocusedNote(),
                onValueChange = { controller.setNote(it) },
                modifier = Modifier.heightIn(max = 160.dp),
                placeholder = "What the client feels, what you found…",
                multiline = true)
            // Remove drawing stays disabled until the focused item has at least one stroke.
            val drawn = controller.getFocusedStrokeCount() > 0
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                PanelButton("Draw", onClick = { controller.draw(true) })
                PanelButton("Remove drawing",
                    enabled = drawn) { controller.clearFocusedStrokes() }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (!z)
                PanelButton("Remove mark", destructive = true) {
                    controller.removeMark()
                }
            // The weighted spacer takes the leftover width, keeping Done at the trailing edge even
            // without Remove mark.
            Spacer(Modifier.weight(1f))
            PanelButton("Done", primary = true,
                onClick = { controller.unfocus() })
        }
        if (!z) Text("Drag to rotate · Draw then drag on the muscle",
            style = PbFont.caption, color = mutedA)
    }
}
