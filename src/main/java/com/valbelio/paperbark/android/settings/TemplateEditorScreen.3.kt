package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.ui.components.Hairline
import com.valbelio.paperbark.android.ui.components.PbMenu
import com.valbelio.paperbark.android.ui.components.PbMenuItem
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.cardShape
import com.valbelio.paperbark.android.ui.theme.Appearance
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.FieldType
import com.valbelio.paperbark.domain.TemplateField
import com.valbelio.paperbark.domain.TemplateSection
import kotlinx.coroutines.CoroutineScope

// One section card in the template editor: header row with title and toggles,
// the reorderable list of its questions, and the add-question menu.
@Composable
private fun SectionEditor(
    section: TemplateSection,
    sectionIndex: Int,
    template: ChartTemplate,
    dragHandle: Modifier,
    isDragging: Boolean,
    c: Appearance,
    navController: NavHostController,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
) {
    // The shadow comes before the clip, so it draws outside the card instead of being cut off. The
    // border comes after the background so it paints on top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isDragging) Modifier.shadow(elevation = 6.dp, shape = cardShape) else Modifier)
            .clip(cardShape)
            .background(c.paper)
            .border(1.dp, c.bark, cardShape),
    ) {
        // Section header: editable title + sensitive / skippable toggles
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DragHandle(dragHandle, "Reorder section")
            InlineTitle(
                title = section.title,
                label = "Section title",
                modifier = Modifier.weight(1f),
                onChange = { v -> updateSection(section.id) { it.copy(title = v) } },
            )
            // Each toggle passes its new value, which is copied onto the section by id.
            IconToggle(Icons.Outlined.VisibilityOff, "Sensitive", section.sensitive) { v ->
                updateSection(section.id) { it.copy(sensitive = v) }
            }
            IconToggle(Icons.Outlined.SkipNext, "Skippable", section.skippable) { v ->
                updateSection(section.id) { it.copy(skippable = v) }
            }
        }
        // The start inset keeps the divider from running to the card's left edge.
        Hairline(modifier = Modifier.padding(start = 16.dp))

        // Questions (drag to reorder, swipe to delete)
        ReorderableColumn(
            items = section.fields,
            key = { it.id },
            onMove = { f, t -> updateSection(section.id) { s -> s.copy(fields = s.fields.swap(f, t)) } },
        ) { fi, field, fieldHandle, fieldDragging ->
            Dismissable(onDismiss = { deleteField(section, fi, template, scope, snackbar) }) {
                // An opaque paper background makes a dragged or swiped row hide the rows it passes
                // over.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (fieldDragging) Modifier.shadow(elevation = 4.dp) else Modifier)
                        .background(c.paper),
                ) {
                    // The clickable comes before the padding, so the whole padded row is the tap
                    // target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { navController.navigate(Routes.templateField(sectionIndex, fi)) }
                            .padding(start = 8.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        DragHandle(fieldHandle, "Reorder question")
                        // The icon is decorative and the label text carries the meaning, so it has
                        // no content description.
                        Icon(getIcon(field.type), contentDescription = null, modifier = Modifier.size(22.dp), tint = c.leaf)
                        // New questions are created with an empty label, so they show this
                        // placeholder until edited.
                        Text(
                            text = field.label.ifEmpty { "Untitled question" },
                            style = PbFont.value,
                            color = c.ink,
                            modifier = Modifier.weight(1f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = c.barkDeep)
                    }
                    Hairline(modifier = Modifier.padding(start = 16.dp))
                }
            }
        }

        // Footer: add a question
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Menu open state lives per section card. Picking an item and dismissing both close
            // it.
            val menuOpen = remember { mutableStateOf(false) }
            Box {
                PbTextButton(
                    text = "Add question",
                    icon = Icons.Outlined.Add,
                    onClick = { menuOpen.value = true },
                )
                PbMenu(
                    expanded = menuOpen.value,
                    onDismiss = { menuOpen.value = false },
                ) {
                    // Menu items follow FieldType's declaration order, so adding an enum entry
                    // adds an item here automatically.
                    FieldType.entries.forEach { type ->
                        PbMenuItem(
                            text = getLabel(type),
                            icon = getIcon(type),
                            onClick = {
                                menuOpen.value = false
                                updateSection(section.id) { s ->
                                    s.copy(fields = s.fields + TemplateField(label = "", type = type))
                                }
                                navController.navigate(Routes.templateField(sectionIndex, section.fields.size))
                            },
                        )
                    }
                }
            }
        }
    }
}
