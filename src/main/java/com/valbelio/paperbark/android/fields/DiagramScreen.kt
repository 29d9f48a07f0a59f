/*
 * Shows one diagram field of a record as an anatomy view filling the spare height, with a
 * scrollable list of its marks and a note field beneath. The record comes from the store's
 * observed list. Every edit (new marks from the view, removing a mark, typing a note) goes through
 * edits.update, which rebuilds the field's Diagram from the latest record value v rather than from
 * the captured value. The view and the list share one AnatomyDiagramRef: the list reads
 * focusedName to hide itself and calls focus to select a mark. A signed record hides mark removal
 * and disables the note field.
 */
package com.valbelio.paperbark.android.fields

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.anatomy.AnatomyDiagramRef
import com.valbelio.paperbark.android.anatomy.AnatomyDiagramView
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.PbBarAction
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.Hairline
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.diagnostics.Diagnostics
import com.valbelio.paperbark.domain.FieldValue

@Composable
fun DiagramScreen(nav: NavHostController, recordId: String, fieldId: String) {
    // Keyed on recordId and fieldId, so the event is reported once per opened field, not on every
    // recomposition.
    LaunchedEffect(recordId, fieldId) { Diagnostics.report("body_chart_open", "ok") }
    val store = LocalStore.current; val c = LocalPb.current; val edits = LocalRecordEdits.current
    // If no record has this id, for example after it was removed, the composable returns early and
    // draws nothing, not even the top bar.
    val records by store.records.observe(); val record = records.firstOrNull { it.id == recordId } ?: return
    val value = record.diagram(fieldId)
    // Remembered without keys, so the same ref survives recompositions and is not reset if
    // recordId or fieldId change while this screen stays composed.
    val diagramRef = remember { AnatomyDiagramRef() }
    PbScaffold(topBar = { PbTopBar("Body diagram", { nav.up() }, actions = { PbBarAction("Done") { nav.up() } }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // weight(1f) gives the diagram whatever height the mark list and note box leave, so it
            // shrinks when the list slides in.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // onChange replaces only marks and keeps the note, and it reads v.diagram(fieldId)
                // inside the update lambda so it builds on the latest state.
                AnatomyDiagramView(value.marks, record.isSigned, diagramRef, onChange = { marks ->
                    edits.update(recordId) { v -> v.with(fieldId, FieldValue.Diagram(v.diagram(fieldId).copy(marks = marks))) }
                })
            }
            // Mark list slides in below the diagram while no muscle is focused
            AnimatedVisibility(
                visible = value.marks.isNotEmpty() && diagramRef.focusedName == null,
                enter = slideInVertically(tween(300)) { it } + fadeIn(tween(300)),
                exit = slideOutVertically(tween(300)) { it } + fadeOut(tween(300))
            ) {
                Column {
                    Hairline()
                    // The list is capped at 160dp and scrolls past that, so many marks cannot
                    // squeeze the diagram out.
                    Column(
                        Modifier.fillMaxWidth().heightIn(max = 160.dp)
                            .background(c.paper).verticalScroll(rememberScrollState())
                    ) {
                        // Tapping a row asks the diagram to focus that mark by name; focus is
                        // nullable, so a tap before the view sets it does nothing.
                        value.marks.forEach { mark ->
                            Row(Modifier.fillMaxWidth().clickable { diagramRef.focus?.invoke(mark.name) }
                                .padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
                                verticalAlignment = Alignment.Top) {
                                Box(Modifier.padding(top = 7.dp).size(8.dp).background(Color(0xFF3E8E5A), CircleShape))
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(mark.name, style = PbFont.title, color = c.ink)
                                    // An empty note falls back to a status line, "Marked" when
                                    // signed or a prompt when still editable; notes are clipped to
                                    // two lines.
                                    Text(mark.note.ifEmpty { if (record.isSigned) "Marked" else "Tap to add a note" },
                                        style = PbFont.body, color = c.inkMuted, maxLines = 2)
                                }
                                if (!record.isSigned) {
                                    // Removal filters by name, so every mark that shares this name
                                    // is removed, and the note is kept.
                                    IconButton(onClick = {
                                        edits.update(recordId) { v ->
                                            val d = v.diagram(fieldId); v.with(fieldId,
                                                FieldValue.Diagram(d.copy(marks = d.marks.filter { it.name != mark.name })))
                                        }
                                    }) { Icon(Icons.Outlined.RemoveCircleOutline, "Remove mark", tint = c.rust) }
                                }
                            }
                            Hairline()
                        }
                    }
                }
            }
            Hairline()
            // Navigation bar and IME padding keep the note field above the system bar and the
            // keyboard.
            Box(Modifier.fillMaxWidth().background(c.paper).padding(16.dp).navigationBarsPadding().imePadding()) {
                // Each keystroke writes the new note into the field while keeping its current
                // marks.
                PbTextField(value.note, { n -> edits.update(recordId) { v -> v.with(fieldId, FieldValue.Diagram(v.diagram(fieldId).copy(note = n))) } },
                    placeholder = "Notes on these marks", enabled = !record.isSigned)
            }
        }
    }
}
