package com.valbelio.paperbark.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.PbBarAction
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.theme.Appearance
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.TemplateKind
import com.valbelio.paperbark.domain.TemplateSection
import com.valbelio.paperbark.store.PaperbarkStore
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Opens the draft: a new form starts with one empty section, otherwise the stored template is loaded.
private fun startTemplateDraft(
    templateId: String,
    revision: Int,
    isNew: Boolean,
    store: PaperbarkStore,
    kindRaw: String,
) {
    TemplateDraft.start(templateId, revision) {
        if (isNew) {
            // A new form has revision 0 and the session kind.
            ChartTemplate(
                templateId,
                0,
                TemplateKind.session,
                "",
                listOf(TemplateSection("main", "Section", fields = emptyList())),
            )
        } else {
            store.template(kindRaw, revision)
        }
    }
}

@Composable
private fun ColumnScope.unfinishedFormContent(
    loadFailed: Boolean,
    c: Appearance,
    store: PaperbarkStore,
    templateId: String,
    revision: Int,
    isNew: Boolean,
    kindRaw: String,
    nav: NavHostController,
    discardDraftOpen: MutableState<Boolean>,
) {
    Text(
        if (loadFailed) {
            "An unfinished form could not be opened. Its protected copy is still on this device. Retry, or discard that draft to continue. Saved forms and records are kept."
        } else {
            "This form is no longer available. Go back to choose another form."
        },
        color = c.ink,
        style = PbFont.body,
    )

    TemplateDraft.notice?.let { Text(it, color = c.rust, style = PbFont.caption) }

    if (loadFailed) {
        PbPrimaryButton(label = "Retry opening") {
            // The draft state is reset from the current template list before the draft is rebuilt.
            TemplateDraft.retry(store.templates.value)
            startTemplateDraft(templateId, revision, isNew, store, kindRaw)
        }

        PbSecondaryButton(
            label = "Discard protected draft",
            supporting = true,
            onClick = { discardDraftOpen.value = true },
        )
    }

    PbSecondaryButton(label = "Go back") { nav.up() }
}

@Composable
private fun ColumnScope.discardDraftDialogContent(
    templateId: String,
    revision: Int,
    isNew: Boolean,
    store: PaperbarkStore,
    kindRaw: String,
    c: Appearance,
    discardDraftOpen: MutableState<Boolean>,
) {
    TemplateDraft.notice?.let { Text(it, color = c.rust, style = PbFont.caption) }

    PbPrimaryButton(label = "Keep draft") { discardDraftOpen.value = false }

    PbSecondaryButton(
        label = "Discard draft",
        supporting = true,
        onClick = {
            if (TemplateDraft.clear()) {
                discardDraftOpen.value = false
                startTemplateDraft(templateId, revision, isNew, store, kindRaw)
            }
        },
    )
}

private fun leaveForm(
    nav: NavHostController,
    saving: MutableState<Boolean>,
    leaveDialogOpen: MutableState<Boolean>,
) {
    // Leaving is ignored while a save is in flight.
    if (saving.value) return
    if (TemplateDraft.hasChanges) {
        leaveDialogOpen.value = true
    } else if (TemplateDraft.clear()) {
        nav.up()
    }
}

private fun CoroutineScope.showUndoSnackbar(
    snack: SnackbarHostState,
    message: String,
    onUndo: () -> Unit,
): Job = launch {
    // showSnackbar waits while another snackbar is visible, so the current one is dismissed first.
    // This lets the newest removal show its Undo at once.
    snack.currentSnackbarData?.dismiss()
    // Only an explicit Undo restores the item. A timeout or dismissal keeps the deletion.
    if (snack.showSnackbar(message, "Undo", duration = SnackbarDuration.Short) == SnackbarResult.ActionPerformed) {
        onUndo()
    }
}

private fun editSection(sectionId: String, updated: (TemplateSection) -> TemplateSection) {
    TemplateDraft.update {
        it.copy(
            sections = it.sections.map { section ->
                if (section.id == sectionId) updated(section) else section
            },
        )
    }
}

private fun deleteSection(
    editable: ChartTemplate,
    scope: CoroutineScope,
    snack: SnackbarHostState,
    index: Int,
) {
    val section = editable.sections[index]
    // List minus an element drops only its first equal entry. The removed section is the snapshot
    // taken from editable, and that same value is what undo puts back.
    TemplateDraft.update { it.copy(sections = it.sections - section) }
    scope.showUndoSnackbar(snack, "Section removed") {
        TemplateDraft.update {
            it.copy(
                sections = it.sections.toMutableList().apply {
                    // Undo may run after other edits have shortened the list, so the old index is
                    // capped at the current size. The section then goes back at its old position
                    // or at the end.
                    add(index.coerceAtMost(size), section)
                },
            )
        }
    }
}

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

    editSection(sectionId) { s -> s.copy(fields = s.fields - field) }
    scope.showUndoSnackbar(snack, "Question removed") {
        editSection(sectionId) { s ->
            s.copy(
                fields = s.fields.toMutableList().apply {
                    // As with sections, the index is capped because the field list may have shrunk
                    // before Undo is tapped.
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
    PbBarAction(
        label = if (saving.value) "Saving\u2026" else "Save",
        enabled = canSave,
        onClick = {
            saving.value = true
            scope.launch {
                commitTemplate(store, editable, nav, snack, saving)
            }
        },
    )
}
