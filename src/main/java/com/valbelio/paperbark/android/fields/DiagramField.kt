/*
 * Renders a read-only summary of a body-diagram field in a form. It shows a tappable launcher row
 * whose title reflects how many muscles are marked, then one bulleted row per mark, then the
 * overall note. The composable keeps no state of its own. Tapping the row only calls onOpen, so
 * the caller handles navigation and passes updated DiagramMarks to refresh the view.
 */
package com.valbelio.paperbark.android.fields

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Accessibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valbelio.paperbark.android.ui.components.FieldLabel
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.DiagramMarks

/** The diagram launcher row, followed by the marked muscles and the overall note. */
@Composable
fun DiagramField(label: String, marks: DiagramMarks, onOpen: () -> Unit) {
    // Theme colors come from the LocalPb composition local and tint every text and icon below.
    val c = LocalPb.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        FieldLabel(label)
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Accessibility, null, Modifier.size(28.dp), tint = c.leaf)
            // weight(1f) gives the text column all remaining width, which keeps the chevron pinned
            // to the row's end.
            Column(Modifier.weight(1f)) {
                // The title depends on the count: zero marks shows the prompt, one gives "1 muscle
                // marked", and three gives "3 muscles marked".
                Text(
                    if (marks.marks.isEmpty()) "Open body chart" else "${marks.marks.size} muscle${if (marks.marks.size == 1) "" else "s"} marked",
                    style = PbFont.value, color = c.ink,
                )
                Text("Mark a muscle, draw or add a note.", style = PbFont.caption, color = c.inkMuted)
            }
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = c.barkDeep)
        }
        // Each mark gets its own row, in list order; an empty list adds no rows.
        marks.marks.forEach { m ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The row aligns to Top, so the top padding lowers the dot to sit beside the
                // name's first line. Its color is fixed rather than taken from the theme.
                Box(Modifier.padding(top = 6.dp).size(8.dp).clip(CircleShape).background(Color(0xFF3E8E5A)))
                Column {
                    Text(m.name, style = PbFont.body, color = c.ink)
                    // A mark's note appears only when it is non-empty, so marks without notes take
                    // a single line.
                    if (m.note.isNotEmpty()) Text(m.note, style = PbFont.caption, color = c.inkMuted)
                }
            }
        }
        // An empty overall note is skipped entirely, so no blank caption adds an extra 6.dp gap at
        // the bottom.
        if (marks.note.isNotEmpty()) {
            Text(marks.note, style = PbFont.caption, color = c.inkMuted)
        }
    }
}
