/*
 * Builds the screens for editing a chart template: the form editor with its sections and
 * questions, a per-question editor, and a fallback screen for when no draft can be opened. Every
 * edit passes a new immutable copy of the template to TemplateDraft.update. Both screens read the
 * current draft from TemplateDraft.template, so the field editor needs the form editor to have
 * started a draft first. Questions are opened by their section and field positions, while section
 * edits find sections by id. ReorderableColumn adds drag-to-reorder, Dismissable adds
 * swipe-to-delete with snackbar undo, and saving is handed to publishTemplate.
 */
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
import com.valbelio.paperbark.android.ui.components.CardShape
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.FieldType
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.domain.TemplateSection

import java.util.UUID

import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.valbelio.paperbark.android.ui.components.PbBarAction
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.theme.Appearance
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.store.PaperbarkStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextOverflow
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.ui.components.Hairline
import com.valbelio.paperbark.android.ui.components.PbMenu
import com.valbelio.paperbark.android.ui.components.PbMenuItem
import com.valbelio.paperbark.domain.TemplateField
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

/**
 * Text shown for each field type. The field editor maps a dropdown choice back to its type by
 * comparing labels with firstOrNull, so each label must stay distinct or the later type could
 * never be picked.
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

/**
 * Icon for each field type, used in the question rows and in the add-question menu.
 */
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
    // The route passes the literal "new" as the id of a form that has not been created yet.
    val isNew = id == "new"
    // rememberSaveable keeps the generated id across configuration changes and state restore, so a
    // new form's draft is started again under the same id instead of a fresh random one.
    val draftId = rememberSaveable { if (isNew) UUID.randomUUID().toString() else id }
    // Load the draft once per id and version.
    remember(version, id) { startTemplateDraft(draftId, version, isNew, store, id) }
    // When TemplateDraft.template is null, the fallback branch below runs and returns early, so
    // none of the editor state declared after it is created in that composition.
    val draft = TemplateDraft.template ?: run {
        // No draft could be opened: show a neutral screen that offers to discard it.
        val discardRequested = remember { mutableStateOf(false) }
        // blocked picks between the two fallbacks. True means a draft exists but could not be
        // opened, so retry and discard are offered. False means the form itself is unavailable and
        // only Go back is offered.
        val blocked = TemplateDraft.blocked
        PbScaffold(topBar = { PbTopBar(title = if (blocked) "Unfinished form" else "Form unavailable", onBack = nav::up) }) { pad ->
            PbForm(Modifier.padding(pad)) {
                unfinishedFormContent(blocked, pb, store, draftId, version, isNew, id, nav, discardRequested)
            }
        }
        // The dialog is composed after the scaffold so it draws above it.
        if (discardRequested.value) {
            // Confirmation for the destructive discard, opened only from the Discard protected
            // draft button.
            PbDialog(
                title = "Discard unfinished form?",
                body = "This permanently removes the protected draft, including changes that could not be opened. Saved forms and client records are kept.",
                onDismiss = { discardRequested.value = false },
            ) {
                discardDraftDialogContent(draftId, version, isNew, store, id, pb, discardRequested)
            }
        }
        return
    }
    // This host state is shared with the section and question deletions, so their undo messages
    // appear in this scaffold.
    val snack = remember { SnackbarHostState() }
    // saving is set by the Save action; while it is true, leaveForm ignores back presses and the
    // Save action is disabled.
    val saving = remember { mutableStateOf(false) }
    val leaveConfirm = remember { mutableStateOf(false) }
    // A null result means the draft passes validation; otherwise the message is shown under the
    // form card.
    val invalid = draft.validationError()
    // canLeave gates the Save action: it is true only when the draft validates and no save is
    // running.
    val canLeave = invalid == null && !saving.value
    // System back goes through the same leaveForm check as the top bar arrow, so both paths ask
    // before dropping changes.
    BackHandler { leaveForm(nav, saving, leaveConfirm) }
    PbScaffold(
        topBar = {
            PbTopBar(
                title = if (draft.version == 0) "New form" else draft.name,
                onBack = { leaveForm(nav, saving, leaveConfirm) },
                actions = {
                    saveAction(canLeave, scope, store, draft, nav, saving, snack)
                },
            )
        },
        snackbarHost = snack,
    ) { pad ->
        PbForm(Modifier.padding(pad)) {
            PbCard {
                // Each keystroke replaces the name through TemplateDraft.update, and the field
                // displays draft.name, so the text comes back from the draft rather than from
                // local state.
                row { PbTextField(draft.name, { name -> TemplateDraft.update { it.copy(name = name) } }, label = "Form name", placeholder = "e.g. Treatment Record") }
                row {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Used for", Modifier.weight(1f), color = pb.ink, style = PbFont.value)
                        // The dropdown works on labels, so the chosen label is mapped back to a
                        // TemplateKind with firstOrNull; a label that matches no kind changes
                        // nothing.
                        PbDropdown(
                            draft.kind.label,
                            TemplateKind.entries.map { it.label },
                        ) { label -> TemplateKind.entries.firstOrNull { it.label == label }?.let { kind ->
                            TemplateDraft.update { it.copy(kind = kind) }
                        } }
                    }
                }
            }

            // Version 0 marks a draft that has never been saved, since startTemplateDraft creates
            // new forms with version 0. Copying is therefore offered only for stored templates.
            if (draft.version > 0) {
                PbTextButton("Make a copy", onClick = { TemplateDraft.copy() })
            }

            // A message from TemplateDraft, shown in the warning colour.
            TemplateDraft.notice?.let { Text(it, color = pb.rust, style = PbFont.caption) }
            // The validation message, shown in the muted colour.
            invalid?.let { Text(it, color = pb.inkMuted, style = PbFont.caption) }

            // Sections are keyed by id, so dragging and removal keep each section's composition
            // state with the section rather than with its position. onMove swaps the two positions
            // that ReorderableColumn reports.
            ReorderableColumn(
                items = draft.sections,
                key = { it.id },
                onMove = { from, to ->
                    TemplateDraft.update { it.copy(sections = it.sections.swap(from, to)) }
                },
                spacing = 16.dp,
            ) { index, sec, handle, dragging ->
                Dismissable(
                    onDelete = {
                        // Keep a copy so the removal can be undone.
                        val removedSection = draft.sections[index]
                        TemplateDraft.update { d -> d.copy(sections = d.sections.toMutableList().also { it.removeAt(index) }) }
                        scope.launch {
                            // showSnackbar suspends this coroutine until the message is dismissed,
                            // times out or Undo is pressed. removedSection and index were captured
                            // at swipe time.
                            val result = snack.showSnackbar("Removed \"${removedSection.title}\" from the draft.", actionLabel = "Undo", duration = SnackbarDuration.Short)
                            if (result == SnackbarResult.ActionPerformed) {
                                // Undo re-inserts at the old index, clamped to the current size in
                                // case other sections were removed meanwhile. With two sections
                                // left and index 4, the section goes to position 2, the end.
                                TemplateDraft.update { d ->
                                    d.copy(sections = d.sections.toMutableList().also { it.add(index.coerceAtMost(it.size), removedSection) })
                                }
                            }
                        }
                    },
                    shape = CardShape,
                ) {
                    // SectionEditor receives the drag handle modifier from ReorderableColumn; only
                    // the element it is applied to can start a drag.
                    SectionEditor(
                        section = sec,
                        sectionIndex = index,
                        template = draft,
                        dragHandle = handle,
                        isDragging = dragging,
                        pb = pb,
                        navController = nav,
                        snackbar = snack,
                        scope = scope,
                    )
                }
            }

            Box(Modifier.padding(horizontal = 4.dp)) {
                // A new section gets a random UUID id, which the reorder and dismiss code use as
                // its key, and starts with no questions.
                PbTextButton(
                    "Add section",
                    onClick = {
                        TemplateDraft.update { it.copy(sections = it.sections + TemplateSection(id = UUID.randomUUID().toString(), title = "New section", fields = emptyList())) }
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

    // Shown by leaveForm when the draft has changes.
    if (leaveConfirm.value) {
        PbDialog(
            title = "Discard form changes?",
            onDismiss = { leaveConfirm.value = false },
        ) {
            // Navigation back happens only when TemplateDraft.clear reports success; otherwise the
            // dialog stays open.
            PbButton("Discard", { if (TemplateDraft.clear()) nav.up() }, style = PbButtonStyle.Destructive)
            PbButton("Keep editing", { leaveConfirm.value = false }, style = PbButtonStyle.Secondary)
        }
    }
}

// Opens the draft: a new form starts with one empty section, otherwise the stored template is loaded.
private fun startTemplateDraft(
    templateId: String,
    revision: Int,
    isNew: Boolean,
    store: PaperbarkStore,
    routeId: String,
) {
    // TemplateDraft.start receives the id, the version and a loader lambda. The lambda either
    // builds a new form in memory or asks the store for the stored revision.
    TemplateDraft.start(templateId, revision) {
        if (isNew) {
            // A new form starts at version 0 with kind session, an empty name and one empty
            // section with the fixed id "main".
            ChartTemplate(
                templateId,
                0,
                TemplateKind.session,
                "",
                listOf(TemplateSection("main", "Section", fields = emptyList())),
            )
        } else {
            // An existing template is loaded from the store by route id and revision. In this
            // branch templateId equals routeId, because draftId reuses the route id for existing
            // forms.
            store.template(routeId, revision)
        }
    }
}

/**
 * Body of the fallback screen: the explanation, any draft notice, and the actions that fit the
 * case.
 */
@Composable
private fun ColumnScope.unfinishedFormContent(
    loadFailed: Boolean,
    pb: Appearance,
    store: PaperbarkStore,
    templateId: String,
    revision: Int,
    isNew: Boolean,
    routeId: String,
    nav: NavHostController,
    discardDraftOpen: MutableState<Boolean>,
) {
    Text(
        if (loadFailed) {
            "An unfinished form could not be opened. Its protected copy is still on this device. Retry, or discard that draft to continue. Saved forms and records are kept."
        } else {
            "This form is no longer available. Go back to choose another form."
        },
        color = pb.ink,
        style = PbFont.body,
    )

    // Shows any TemplateDraft notice under the explanation.
    TemplateDraft.notice?.let { Text(it, color = pb.rust, style = PbFont.caption) }

    // Retry and discard appear only when a draft exists but failed to open; an unavailable form
    // offers only Go back.
    if (loadFailed) {
        PbPrimaryButton(label = "Retry opening") {
            // retry is given the store's current template list. The draft is then started again
            // with the same id, version and loader as the first attempt.
            TemplateDraft.retry(store.templates.value)
            startTemplateDraft(templateId, revision, isNew, store, routeId)
        }

        // This button only opens the confirmation dialog; the draft is removed in
        // discardDraftDialogContent.
        PbSecondaryButton(
            label = "Discard protected draft",
            destructive = true,
            onClick = { discardDraftOpen.value = true },
        )
    }

    PbSecondaryButton(label = "Go back") { nav.up() }
}

/**
 * Buttons of the discard confirmation dialog.
 */
@Composable
private fun ColumnScope.discardDraftDialogContent(
    templateId: String,
    revision: Int,
    isNew: Boolean,
    store: PaperbarkStore,
    routeId: String,
    pb: Appearance,
    discardDraftOpen: MutableState<Boolean>,
) {
    // Shows any TemplateDraft notice inside the dialog as well.
    TemplateDraft.notice?.let { Text(it, color = pb.rust, style = PbFont.caption) }

    PbPrimaryButton(label = "Keep draft") { discardDraftOpen.value = false }

    // After a successful clear, the dialog closes and the draft is started again. A new form then
    // begins empty and an existing one is reloaded from the store. If clear returns false, the
    // dialog stays open.
    PbSecondaryButton(
        label = "Discard draft",
        destructive = true,
        onClick = {
            if (TemplateDraft.clear()) {
                discardDraftOpen.value = false
                startTemplateDraft(templateId, revision, isNew, store, routeId)
            }
        },
    )
}

/**
 * Handles both the back arrow and system back. It does nothing during a save and asks for
 * confirmation when the draft has changes. Otherwise it clears the draft and navigates up only if
 * the clear succeeds.
 */
private fun leaveForm(
    nav: NavHostController,
    saving: MutableState<Boolean>,
    leaveDialogOpen: MutableState<Boolean>,
) {
    if (saving.value) return
    if (TemplateDraft.hasChanges) {
        leaveDialogOpen.value = true
    } else if (TemplateDraft.clear()) {
        nav.up()
    }
}

/**
 * Shows an undo snackbar in a new coroutine and returns that coroutine's Job. onUndo runs only if
 * the user presses Undo before the short timeout.
 */
private fun CoroutineScope.showUndoSnackbar(
    snack: SnackbarHostState,
    message: String,
    onUndo: () -> Unit,
): Job = launch {
    // Dismissing the current snackbar first lets a new removal replace the previous message.
    // SnackbarHostState shows one snackbar at a time, so without this the new message would wait
    // in line.
    snack.currentSnackbarData?.dismiss()
    if (snack.showSnackbar(message, "Undo", duration = SnackbarDuration.Short) == SnackbarResult.ActionPerformed) {
        onUndo()
    }
}

/**
 * Applies updated to the section with the given id and leaves the others unchanged; an id that
 * matches no section changes nothing.
 */
private fun editSection(sectionId: String, updated: (TemplateSection) -> TemplateSection) {
    TemplateDraft.update {
        it.copy(
            sections = it.sections.map { section ->
                if (section.id == sectionId) updated(section) else section
            },
        )
    }
}

/**
 * Removes the section at index of the editable snapshot and offers undo through showUndoSnackbar.
 */
private fun deleteSection(
    editable: ChartTemplate,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    index: Int,
) {
    val section = editable.sections[index]
    // List minus removes the first section equal to the captured one, so removal relies on value
    // equality rather than on position.
    TemplateDraft.update { it.copy(sections = it.sections - section) }
    scope.showUndoSnackbar(snack, "Section removed") {
        TemplateDraft.update {
            it.copy(
                sections = it.sections.toMutableList().apply {
                    // The insert is clamped to the current size: if the list has shrunk to one
                    // section meanwhile, an index of 3 re-inserts at 1.
                    add(index.coerceAtMost(size), section)
                },
            )
        }
    }
}

/**
 * Removes a question from the section with sectionId and offers undo. That section must exist in
 * editable, because first throws NoSuchElementException otherwise, and index must lie within its
 * fields.
 */
private fun deleteField(
    editable: ChartTemplate,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    sectionId: String,
    index: Int,
) {
    val field = editable.sections
        .first { it.id == sectionId }
        .fields[index]

    // As in deleteSection, the question is removed by equality with the captured field.
    editSection(sectionId) { s -> s.copy(fields = s.fields - field) }
    scope.showUndoSnackbar(snack, "Question removed") {
        editSection(sectionId) { s ->
            s.copy(
                fields = s.fields.toMutableList().apply {
                    // The clamped index keeps the re-insert in range even if the section lost
                    // questions before Undo was pressed.
                    add(index.coerceAtMost(size), field)
                },
            )
        }
    }
}

@Composable
private fun RowScope.saveAction(
    canSave: Boolean,
    scope: CoroutineScope,
    store: PaperbarkStore,
    editable: ChartTemplate,
    nav: NavHostController,
    saving: MutableState<Boolean>,
    snack: SnackbarHostState,
) {
    // saving is set before the coroutine starts, so the label switches to Saving… and leaveForm
    // ignores back at once. publishTemplate receives the flag together with the editable snapshot
    // taken at this composition.
    PbBarAction(
        label = if (saving.value) "Saving\u2026" else "Save",
        enabled = canSave,
        onClick = {
            saving.value = true
            scope.launch {
                publishTemplate(store, editable, nav, snack, saving)
            }
        },
    )
}

// One section card in the template editor: header row with title and toggles,
// the reorderable list of its questions, and the add-question menu.
@Composable
private fun SectionEditor(
    section: TemplateSection,
    sectionIndex: Int,
    template: ChartTemplate,
    dragHandle: Modifier,
    isDragging: Boolean,
    pb: Appearance,
    navController: NavHostController,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
) {
    // The shadow is added only while the section is lifted, and it comes before clip so it is
    // drawn outside the clipped card. Fill and border follow the same CardShape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isDragging) Modifier.shadow(elevation = 6.dp, shape = CardShape) else Modifier)
            .clip(CardShape)
            .background(pb.paper)
            .border(1.dp, pb.bark, CardShape),
    ) {
        // Section header: editable title + sensitive / skippable toggles
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The handle modifier from the outer ReorderableColumn makes this icon the only place
            // a section drag can start.
            DragHandle(dragHandle, "Reorder section")
            // Title edits go straight to the draft through editSection, matched by section id.
            InlineTitle(
                title = section.title,
                label = "Section title",
                modifier = Modifier.weight(1f),
                onChange = { v -> editSection(section.id) { it.copy(title = v) } },
            )
            // IconToggle passes the negated current value, which editSection writes onto the
            // section.
            IconToggle(Icons.Outlined.VisibilityOff, "Sensitive", section.sensitive) { v ->
                editSection(section.id) { it.copy(sensitive = v) }
            }
            IconToggle(Icons.Outlined.SkipNext, "Skippable", section.skippable) { v ->
                editSection(section.id) { it.copy(skippable = v) }
            }
        }
        Hairline(modifier = Modifier.padding(start = 16.dp))

        // Questions (drag to reorder, swipe to delete)
        ReorderableColumn(
            items = section.fields,
            key = { it.id },
            onMove = { f, t -> editSection(section.id) { s -> s.copy(fields = s.fields.swap(f, t)) } },
        ) { fi, field, fieldHandle, fieldDragging ->
            Dismissable(onDelete = { deleteField(template, scope, snackbar, section.id, fi) }) {
                // Each question row sits in a second ReorderableColumn keyed by field id. A swipe
                // calls deleteField with the template snapshot and the row's index. The shadow
                // here has no shape, so it follows the row's rectangle.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (fieldDragging) Modifier.shadow(elevation = 4.dp) else Modifier)
                        .background(pb.paper),
                ) {
                    // Tapping a row opens the field editor by section and field position, which
                    // FieldEditorScreen resolves against the current draft.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { navController.navigate(Routes.templateField(sectionIndex, fi)) }
                            .padding(start = 8.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        DragHandle(fieldHandle, "Reorder question")
                        // Both icons are decorative, with no content description; the label text
                        // carries the meaning.
                        Icon(field.type.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = pb.leaf)
                        // An empty label reads as Untitled question and is cut to two lines with
                        // an ellipsis.
                        Text(
                            text = field.label.ifEmpty { "Untitled question" },
                            style = PbFont.value,
                            color = pb.ink,
                            modifier = Modifier.weight(1f),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = pb.barkDeep)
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
            // menuOpen is remembered per section card, so each card's button opens only its own
            // menu.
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
                    // Offers one item per FieldType in enum order. Choosing one appends a question
                    // with a random id and an empty label, then opens it. Because section is the
                    // snapshot from before the append, section.fields.size is the new question's
                    // index: three existing questions give index 3.
                    FieldType.entries.forEach { type ->
                        PbMenuItem(
                            text = type.label,
                            icon = type.icon,
                            onClick = {
                                menuOpen.value = false
                                editSection(section.id) { s ->
                                    s.copy(fields = s.fields + TemplateField(id = UUID.randomUUID().toString(), label = "", type = type))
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

@Composable
private fun DragHandle(
    modifier: Modifier,
    description: String,
) {
    // size(44.dp) and then padding(10.dp) leave a 24dp icon inside a 44dp touch area. The caller's
    // modifier is applied first, so its drag gesture covers the whole area.
    Icon(
        Icons.Outlined.DragIndicator,
        contentDescription = description,
        modifier = modifier
            .size(44.dp)
            .padding(10.dp),
        tint = LocalPb.current.barkDeep
    )
}

/**
 * Borderless single-line text field for section titles; label is also used as the placeholder.
 */
@Composable
private fun InlineTitle(
    title: String,
    label: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {

    val pb = LocalPb.current

    BasicTextField(
        value = title,
        onValueChange = onChange,
        modifier = modifier.padding(vertical = 8.dp),
        textStyle = PbFont.title.copy(color = pb.ink),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Done
        ),
        singleLine = true,
        cursorBrush = SolidColor(pb.leaf),
        decorationBox = { inner ->
            Box {
                // Placeholder shown while the title is empty
                if (title.isEmpty()) {
                    // The placeholder is drawn first and the inner field on top of it in the same
                    // Box, so the cursor shows over the placeholder text.
                    Text(
                        text = label,
                        color = pb.inkFaint,
                        style = PbFont.title
                    )
                }
                inner()
            }
        }
    )
}

// Lays out its items in a column and lets the user drag one to a new position.
@Composable
private fun <T> ReorderableColumn(
    items: List<T>,
    key: (T) -> Any,
    onMove: (Int, Int) -> Unit,
    spacing: Dp = 0.dp,
    item: @Composable (index: Int, item: T, handle: Modifier, isDragging: Boolean) -> Unit,
) {
    // rememberUpdatedState lets the long-lived pointer coroutine read the latest list and
    // callback. Without it, a gesture handler started at an earlier composition would keep seeing
    // the items as they were then.
    val stableItems by rememberUpdatedState(items)
    val stableOnMove by rememberUpdatedState(onMove)
    // Measured heights in pixels, by key. A plain map is enough because it is read only inside the
    // gesture and never during composition.
    val heights = remember { mutableMapOf<Any?, Int>() }
    // Key of the item being dragged, or null; at most one drag runs at a time.
    var draggedKey by remember { mutableStateOf<Any?>(null) }
    // Finger offset of the dragged item from its current slot, in pixels. Each slot the item moves
    // takes its step off this value, so it stays relative to the new slot.
    var draggedOffset by remember { mutableFloatStateOf(0f) }
    val spacingPx = with(LocalDensity.current) { spacing.toPx() }
    val haptic = LocalHapticFeedback.current
    Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
        items.forEachIndexed { index, value ->
            val id = key(value)
            val active = draggedKey == id
            // Only the dragged item is displaced; every other item targets 0.
            val rawOffset = if (active) draggedOffset else 0f
            // While dragging, snap makes the item follow the finger exactly. On release the target
            // drops to 0 and the spring eases the item back into its slot.
            val offset by animateFloatAsState(
                targetValue = rawOffset,
                animationSpec = if (active) snap() else spring(
                    stiffness = Spring.StiffnessMediumLow,
                ),
                label = "reorder",
            )
            // key(id) ties the pointer coroutine and the measurements to the item rather than to
            // its index, so they move with it when the list is reordered.
            key(id) {
                // onSizeChanged records the height the step calculation needs. zIndex draws the
                // dragged item above its neighbours, and graphicsLayer translation moves it
                // without a new layout pass.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .onSizeChanged { heights[id] = it.height }
                        .zIndex(if (active) 1f else 0f)
                        .graphicsLayer { translationY = offset },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Dragging the handle moves the item past a neighbour once it has
                    // covered half of that neighbour's height plus the spacing.
                    val handle = Modifier.pointerInput(id) {
                        // awaitEachGesture starts over after every pointer-up, so each press on
                        // the handle is a separate gesture.
                        awaitEachGesture {
                            // requireUnconsumed = false lets the press start a drag even if
                            // another handler has already consumed the down event.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            // A second handle pressed during a drag does not take over: draggedKey
                            // is set only when no drag is active, and the check below ignores
                            // movement from any other item.
                            if (draggedKey == null) {
                                draggedKey = id
                                draggedOffset = 0f
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            try {
                                drag(down.id) { pointer ->
                                    val delta = pointer.positionChange().y
                                    // Consuming each change keeps other handlers from acting on
                                    // the same movement.
                                    pointer.consume()
                                    if (draggedKey != id) return@drag
                                    draggedOffset += delta
                                    // The position is looked up on every move because earlier
                                    // moves have already reordered the list; -1 means the item is
                                    // no longer present.
                                    val from = stableItems.indexOfFirst { key(it) == id }
                                    if (from < 0) return@drag
                                    var current = from
                                    var traveled = 0f
                                    // The direction comes from this move's delta, not from the
                                    // total offset.
                                    if (delta < 0f) {
                                        while (current > 0) {
                                            val neighborHeight =
                                                heights[key(stableItems[current - 1])] ?: break
                                            // Example: a neighbour 100px tall with 16px spacing
                                            // gives a step of 116px. The item passes it once the
                                            // remaining offset exceeds 58px, and one move can pass
                                            // several neighbours.
                                            val step = neighborHeight + spacingPx
                                            // draggedOffset - traveled is the offset still left
                                            // after the neighbours already passed in this walk.
                                            if (draggedOffset - traveled > -step / 2f) break
                                            traveled -= step
                                            current -= 1
                                        }
                                    } else {
                                        while (current < stableItems.lastIndex) {
                                            val neighborHeight =
                                                heights[key(stableItems[current + 1])] ?: break
                                            val step = neighborHeight + spacingPx
                                            if (draggedOffset - traveled < step / 2f) break
                                            traveled += step
                                            current += 1
                                        }
                                    }
                                    if (current != from) {
                                        // The distance passed is taken off the offset so the item
                                        // stays under the finger in its new slot: 70px dragged
                                        // over a 116px step leaves -46px. onMove then gets the
                                        // start and end positions.
                                        draggedOffset -= traveled
                                        stableOnMove(from, current)
                                    }
                                }
                            } finally {
                                // This runs even when the gesture is cancelled. draggedKey is
                                // cleared only by the item that owns the drag, but the offset is
                                // reset in every case.
                                if (draggedKey == id) draggedKey = null
                                draggedOffset = 0f
                            }
                        }
                    }
                    item(index, value, handle, active)
                }
            }
        }
    }
}

/**
 * Returns a copy with the two positions exchanged, or the list itself when either index is out of
 * range. Example: [a, b, c].swap(0, 2) gives [c, b, a], and the elements in between are not
 * shifted.
 */
private fun <T> List<T>.swap(first: Int, second: Int): List<T> =
    if (first in indices && second in indices) {
        // it[second] is read first; the also block then writes the old first value into second,
        // and that old second value is assigned to first.
        toMutableList().also { it[first] = it[second].also { _ -> it[second] = it[first] } }
    } else {
        this
    }

/** Edits one question: its text, the answer type, its options or columns, and
 *  its answer switches. Each change is written back to the template draft. */
@Composable
fun FieldEditorScreen(
    controller: NavHostController,
    sectionIndex: Int,
    fieldIndex: Int,
) {
    val pb = LocalPb.current

    val template = TemplateDraft.template
    // The question is looked up by position in the current draft. getOrNull sends a stale
    // position, such as one whose question has since been removed, to the unavailable screen.
    val field = template?.sections?.getOrNull(sectionIndex)?.fields?.getOrNull(fieldIndex)

    if (template == null || field == null) {
        PbScaffold(
            topBar = { PbTopBar("Question unavailable", { controller.up() }) },
        ) { pad ->
            PbForm(Modifier.padding(pad)) {
                // This screen has no draft or question to edit, so its only action is going back.
                Text("Go back to the form to continue editing.", color = pb.ink, style = PbFont.body)
                PbPrimaryButton("Go back", onClick = { controller.up() })
            }
        }
        return
    }

    // Options and columns share one text buffer, reset when the field or its type changes.
    val options = remember(template.id, field.id, field.type) {
        // The buffer keeps the raw text, including blank lines and spaces, while the field stores
        // only the split lines. Typing a new line is therefore not undone by splitLines dropping
        // the empty entry.
        mutableStateOf(
            (if (field.type == FieldType.table) field.columns else field.options)
                .joinToString("\n"),
        )
    }

    PbScaffold(
        topBar = {
            PbTopBar(
                title = field.label.ifEmpty { "Question" },
                onBack = { controller.up() },
                actions = {
                    PbBarAction("Remove") {
                        // Removes the question by position and goes back; unlike swipe removal,
                        // this path offers no undo.
                        deleteField(controller, sectionIndex, fieldIndex)
                    }
                },
            )
        },
    ) { pad ->
        PbForm(Modifier.padding(pad)) {
            PbCard {
                row {
                    // Edits are written to the draft through updateField by section and field
                    // position.
                    PbTextField(
                        field.label, { v ->
                            updateField(sectionIndex, fieldIndex) { it.copy(label = v) }
                        },
                        label = "Question", placeholder = "What to ask", multiline = true,
                    )
                }
                row {
                    PbTextField(
                        field.hint, { v ->
                            updateField(sectionIndex, fieldIndex) { it.copy(hint = v) }
                        },
                        label = "Hint (optional)", placeholder = "Shown inside the field",
                    )
                }
                row {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Answer type", Modifier.weight(1f),
                            color = pb.ink, style = PbFont.value,
                        )
                        // The chosen label is mapped back with firstOrNull. A new type also
                        // re-keys the options buffer, so it reloads from the new type's list.
                        PbDropdown(
                            value = field.type.label,
                            options = FieldType.entries.map { it.label },
                            onValueChange = { label ->
                                val type = FieldType.entries.firstOrNull { it.label == label }
                                if (type != null) {
                                    updateField(sectionIndex, fieldIndex) { it.copy(type = type) }
                                }
                            },
                        )
                    }
                }
            }

            // Options and Columns both edit the shared buffer; only the section that matches the
            // current type is shown.
            if (field.type == FieldType.choice || field.type == FieldType.checklist) {
                PbSection("Options", "One per line.") {
                    row {
                        PbTextField(
                            options.value, { text ->
                                options.value = text
                                updateField(sectionIndex, fieldIndex) {
                                    // Each keystroke stores the cleaned list, so the saved options
                                    // never contain blank entries.
                                    it.copy(options = splitLines(text))
                                }
                            },
                            placeholder = "Options", multiline = true,
                        )
                    }
                }
            }

            if (field.type == FieldType.table) {
                PbSection("Columns", "One per line.") {
                    row {
                        PbTextField(
                            options.value, { text ->
                                options.value = text
                                updateField(sectionIndex, fieldIndex) {
                                    // Same handling as options, but written to columns for table
                                    // questions.
                                    it.copy(columns = splitLines(text))
                                }
                            },
                            placeholder = "Columns", multiline = true,
                        )
                    }
                }
            }

            PbSection(
                "Answer settings",
                "Identifying answers are removed when sharing without personal details. Carry forward reuses the previous answer.",
            ) {
                row {
                    // Each switch writes its flag straight to the field through updateField.
                    PbSwitchRow(
                        "Identifying", field.identifying,
                    ) { v ->
                        updateField(sectionIndex, fieldIndex) { it.copy(identifying = v) }
                    }
                }
                row {
                    PbSwitchRow(
                        "Sensitive", field.sensitive,
                    ) { v ->
                        updateField(sectionIndex, fieldIndex) { it.copy(sensitive = v) }
                    }
                }
                row {
                    PbSwitchRow(
                        "Carry forward", field.carryForward,
                    ) { v ->
                        updateField(sectionIndex, fieldIndex) { it.copy(carryForward = v) }
                    }
                }
            }
        }
    }
}

// Replaces the field at fieldIndex of the section at sectionIndex in the draft template.
private fun updateField(
    sectionIndex: Int,
    fieldIndex: Int,
    transform: (TemplateField) -> TemplateField,
) {
    // Positions outside the lists match nothing, so a stale index leaves the draft unchanged.
    TemplateDraft.update { t ->
        t.copy(
            sections = t.sections.mapIndexed { s, section ->
                if (s == sectionIndex) {
                    section.copy(
                        fields = section.fields.mapIndexed { f, field ->
                            if (f == fieldIndex) transform(field) else field
                        },
                    )
                } else {
                    section
                }
            },
        )
    }
}

private fun currentText(state: MutableState<String>): String = state.value

/**
 * Splits on newlines, trims each line and drops empty ones: " red \n\n blue " gives [red, blue].
 */
private fun splitLines(s: String): List<String> = s.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

// Removes the field from its section in the draft template, then navigates back.
private fun deleteField(navController: NavHostController, sectionIndex: Int, fieldIndex: Int) {
    // filterIndexed drops only the field at fieldIndex. An out-of-range index removes nothing, and
    // the navigation back happens either way.
    TemplateDraft.update { t ->
        t.copy(
            sections = t.sections.mapIndexed { s, section ->
                if (s == sectionIndex) {
                    section.copy(
                        fields = section.fields.filterIndexed { f, _ -> f != fieldIndex },
                    )
                } else {
                    section
                }
            },
        )
    }
    navController.up()
}

private fun floatOf(state: State<Float>): Float = state.value

private fun setAnyValue(state: MutableState<Any?>, value: Any?) {
    state.value = value
}

private fun setFloat(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

// An icon button that flips a boolean and reports its on or off state to accessibility services.
@Composable
private fun IconToggle(icon: ImageVector, label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val pb = LocalPb.current
    // The 44dp button gives a usable touch target, and stateDescription lets accessibility
    // services announce On or Off along with the icon's label.
    IconButton(
        onClick = { onChange(!on) },
        modifier = Modifier.size(44.dp).semantics { stateDescription = if (on) "On" else "Off" },
    ) {
        // The tint also shows the state: the accent colour when on, the muted colour when off.
        Icon(
            icon, contentDescription = label, modifier = Modifier.size(20.dp),
            tint = if (on) pb.leaf else pb.inkMuted,
        )
    }
}

// Wraps content so that swiping it from end to start calls onDelete, revealing a delete icon behind it.
@Composable
private fun Dismissable(onDelete: () -> Unit, shape: Shape = RectangleShape, content: @Composable () -> Unit) {
    val pb = LocalPb.current
    // The swipe state and its confirmValueChange lambda are remembered from the first composition,
    // so onDelete is read through rememberUpdatedState to reach the latest callback.
    val currentOnDelete by rememberUpdatedState(onDelete)
    // Only EndToStart is accepted, which runs the delete and lets the swipe settle as dismissed;
    // any other target is refused.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { v ->
        if (v == SwipeToDismissBoxValue.EndToStart) { currentOnDelete(); true } else false
    })
    // The red background is clipped to the caller's shape so the revealed area matches the card
    // corners. enableDismissFromStartToEnd = false means a rightward swipe never starts.
    SwipeToDismissBox(state = state, backgroundContent = {
        Box(
            Modifier
                .fillMaxSize()
                .clip(shape)
                .background(pb.rust)
                .padding(end = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The delete icon keeps a content description because it is the only hint of what the
            // swipe does.
            Icon(Icons.Outlined.Delete, contentDescription = "Delete", tint = pb.onAccent)
        }
    }, enableDismissFromStartToEnd = false) { content() }
}
