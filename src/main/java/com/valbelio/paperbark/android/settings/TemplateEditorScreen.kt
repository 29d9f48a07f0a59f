package com.valbelio.paperbark.android.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Accessibility
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.ShortText
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.PbButton
import com.valbelio.paperbark.android.ui.components.PbButtonStyle
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbDropdown
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.cardShape
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.FieldType
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.domain.TemplateSection

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * This when has no else branch, so adding a FieldType entry fails to compile until it has a label
 * here and an icon below.
 */
val FieldType.label: String get() = when (this) {
    FieldType.text -> "Short answer"
    FieldType.longText -> "Long answer"
    FieldType.date -> "Date"
    FieldType.choice -> "Pick one"
    FieldType.checklist -> "Tick all that apply"
    FieldType.scale -> "Scale 1-10"
    FieldType.yesNoUnsure -> "Yes / No / Unsure"
    FieldType.bodyDiagram -> "Body diagram"
    FieldType.signature -> "Signature"
    FieldType.table -> "Table"
}

val FieldType.icon: ImageVector get() = when (this) {
    FieldType.text -> Icons.Outlined.ShortText
    FieldType.longText -> Icons.Outlined.Notes
    FieldType.date -> Icons.Outlined.CalendarToday
    FieldType.choice -> Icons.Outlined.RadioButtonChecked
    FieldType.checklist -> Icons.Outlined.Checklist
    FieldType.scale -> Icons.Outlined.Tune
    FieldType.yesNoUnsure -> Icons.Outlined.HelpOutline
    FieldType.bodyDiagram -> Icons.Outlined.Accessibility
    FieldType.signature -> Icons.Outlined.Draw
    FieldType.table -> Icons.Outlined.TableChart
}

// ---------- Template editor ----------
@Composable
fun TemplateEditorScreen(nav: NavHostController, id: String, version: Int) {
    val store = LocalStore.current
    val pb = LocalPb.current
    val scope = rememberCoroutineScope()
    val isNew = id == "new"
    // rememberSaveable keeps the generated UUID across recreation. Otherwise each recreation would
    // start a different new draft.
    val newId = rememberSaveable { if (isNew) UUID.randomUUID().toString() else id }
    // Load the draft once per id and version.
    remember(version, id) { start(newId, version, isNew, store, id) }
    // When no draft opened, this screen renders instead and returns early. Nothing below may
    // assume a draft exists.
    val draft = TemplateDraft.template ?: run {
        // No draft could be opened: show a neutral screen that offers to discard it.
        val discardRequested = remember { mutableStateOf(false) }
        val blocked = TemplateDraft.blocked
        PbScaffold(topBar = { PbTopBar(title = if (blocked) "Unfinished form" else "Form unavailable", onBack = nav::up) }) { pad ->
            PbForm(Modifier.padding(pad)) {
                if (blocked) {
                    Text(
                        "Paperbark will not load this draft because it cannot verify blank marks are consistent with protected lockout records.",
                        color = pb.inkMuted,
                        style = PbFont.body,
                    )
                    Text(
                        "Discarding it permanently removes these unsaved section and field changes. Saved forms, records, and client archive entries are kept.",
                        color = pb.inkMuted,
                        style = PbFont.caption,
                    )
                    PbButton(
                        "Discard unfinished form...",
                        onClick = { discardRequested.value = true },
                        style = PbButtonStyle.Destructive,
                    )
                } else {
                    Text("This form could not be opened.", color = pb.inkMuted, style = PbFont.body)
                    PbButton(
                        "Discard unfinished form...",
                        onClick = { discardRequested.value = true },
                        style = PbButtonStyle.Destructive,
                    )
                }
            }
        }
        // The dialog is composed after the scaffold so it draws above it. Closing it by either
        // button or dismissal resets the flag.
        if (discardRequested.value) {
            PbDialog(
                title = "Discard unfinished form?",
                message = "This permanently removes the protected draft, including changes that could not be opened. Saved forms and client records are kept.",
                onDismiss = { discardRequested.value = false },
            ) {
                PbButton("Discard", {
                    TemplateDraft.discardFailedClosed()
                    discardRequested.value = false
                    // Restarting with the same ids after discarding lets the screen load a fresh
                    // draft in place of the discarded one.
                    start(newId, version, isNew, store, id)
                }, style = PbButtonStyle.Destructive)
                PbButton("Keep", { discardRequested.value = false }, style = PbButtonStyle.Secondary)
            }
        }
        return
    }
    val snack = remember { SnackbarHostState() }
    val saving = remember { mutableStateOf(false) }
    val leaveConfirm = remember { mutableStateOf(false) }
    val invalid = draft.validationError()
    val canLeave = invalid == null && !saving.value
    // The system back gesture goes through the same leave path as the top bar, so unsaved changes
    // are never dropped silently.
    BackHandler { leave(nav, saving, leaveConfirm) }
    PbScaffold(
        topBar = {
            PbTopBar(
                title = if (draft.version == 0) "New form" else draft.name,
                onBack = { leave(nav, saving, leaveConfirm) },
                actions = {
                    PbButton(
                        "Save",
                        onClick = {
                            if (!canLeave) return@PbButton
                            scope.launch {
                                // A template not yet in the stored library yields null, and `?:
                                // true` sends it down the confirmed path. A saved template takes
                                // that path only if one of its stored fields has a type in
                                // hiddenInkTypes.
                                val confirmationRequired = store.load().library.byId(draft.id)?.fields?.any {
                                    it.type in hiddenInkTypes
                                } ?: true
                                if (confirmationRequired) {
                                    // A failed confirmed save keeps the draft, so the user can
                                    // retry. It is cleared only after the store reports success.
                                    if (store.saveTemplateConfirmed(draft)) {
                                        TemplateDraft.discardSaved()
                                    } else {
                                        snack.showSnackbar("Could not save. Nothing was lost.")
                                    }
                                } else {
                                    // All other saves go through the draft holder, and its result
                                    // is handed to snackbarResultAndUp for the snackbar and
                                    // navigation.
                                    TemplateDraft.saveCurrent { nav.snackbarResultAndUp(snack, it) }
                                }
                            }
                        },
                        style = PbButtonStyle.Secondary,
                        enabled = canLeave,
                    )
                },
            )
        },
        snackbarHost = snack,
    ) { pad ->
        PbForm(Modifier.padding(pad)) {
            PbCard {
                row { PbTextField(draft.name, { name -> TemplateDraft.update { it.copy(name = name) } }, label = "Form name", placeholder = "e.g. Treatment Record") }
                row {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Used for", Modifier.weight(1f), color = pb.ink, style = PbFont.value)
                        PbDropdown(
                            draft.kind.label,
                            TemplateKind.entries.map { it.label },
                        ) { label -> TemplateKind.entries.firstOrNull { it.label == label }?.let { kind ->
                            TemplateDraft.update { it.copy(kind = kind) }
                        } }
                    }
                }
            }

            // Version 0 marks a never-saved form, so copying is offered only for saved ones.
            if (draft.version > 0) {
                PbTextButton("Make a copy", onClick = { TemplateDraft.copy() })
            }

            TemplateDraft.notice?.let { Text(it, color = pb.rust, style = PbFont.caption) }
            invalid?.let { Text(it, color = pb.inkMuted, style = PbFont.caption) }

            ReorderableColumn(
                list = draft.sections,
                key = { it.id },
                onOrderChange = { from, to ->
                    TemplateDraft.update { it.copy(sections = it.sections.swap(from, to)) }
                },
                16.dp,
            ) { index, sec, handle, dragging ->
                Dismissable(
                    onRemove = {
                        // Keep a copy so the removal can be undone.
                        val removedSection = draft.sections[index]
                        TemplateDraft.update { d -> d.copy(sections = d.sections.toMutableList().also { it.removeAt(index) }) }
                        scope.launch {
                            val r = snack.showSnackbar("Removed \"${removedSection.name}\" from the draft.", actionLabel = "Undo", duration = SnackbarDuration.Short)
                            // Undo is only offered while the Short snackbar is visible. Any other
                            // result leaves the section removed.
                            if (r == SnackbarResult.ActionPerformed) {
                                TemplateDraft.update { d ->
                                    d.copy(sections = d.sections.toMutableList().also { it.add(index.coerceAtMost(it.size), removedSection) })
                                }
                            }
                        }
                    },
                    cardShape,
                ) {
                    SectionCard(
                        section = sec,
                        handle = handle,
                        isDragging = dragging,
                        onRemoved = { nav.up("snack", it) },
                        onChange = { name ->
                            TemplateDraft.update { d ->
                                val list = d.sections.toMutableList()
                                // This writes by the index the card was rendered with, replacing
                                // only the name and keeping the section's id and fields.
                                list[index] = list[index].copy(name = name)
                                d.copy(sections = list)
                            }
                        },
                    )
                }
            }

            Box(Modifier.padding(horizontal = 4.dp)) {
                PbTextButton(
                    "Add section",
                    onClick = {
                        TemplateDraft.update { it.copy(sections = it.sections + TemplateSection(id = UUID.randomUUID().toString(), name = "New section", fields = emptyList())) }
                    },
                    icon = Icons.Outlined.Add,
                )
            }
            Text(
                "Drag to reorder. Swipe left to remove. Saved changes apply to new records.",
                color = pb.inkMuted,
                style = PbFont.caption,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }

    if (leaveConfirm.value) {
        PbDialog(
            title = "Discard form changes?",
            onDismiss = { leaveConfirm.value = false },
        ) {
            // The draft is dropped before navigating, so returning to this screen does not reopen
            // the discarded changes.
            PbButton("Discard", { TemplateDraft.discardSaved(); nav.up() }, style = PbButtonStyle.Destructive)
            PbButton("Keep editing", { leaveConfirm.value = false }, style = PbButtonStyle.Secondary)
        }
    }
}
