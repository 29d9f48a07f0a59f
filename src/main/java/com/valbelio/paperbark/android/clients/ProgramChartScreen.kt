/*
 * Lists the program charts of one client and lets the user start a new one. It observes the
 * store's clients, records and templates, then works out two lists: the program forms that can be
 * used and the client's saved records whose template is a program. Both lists appear in one
 * centred lazy column. Tapping a form starts a creation job through ClientAction. While
 * `action.busy` is true, back navigation, record taps and form buttons are all blocked.
 */
package com.valbelio.paperbark.android.clients

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.ui.components.EmptyState
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.TemplateKind

// The client's Program charts: every saved program chart, then every current
// program form to start a new one. Creating one lands straight in the
// Record editor for the new record.

@Composable
fun ProgramChartScreen(nav: NavHostController, clientId: String) {
    val store = LocalStore.current
    val edits = LocalRecordEdits.current
    val appearance = LocalPb.current
    val scope = rememberCoroutineScope()
    // Keyed on the scope, so the same ClientAction instance stays across recompositions and `busy`
    // and `error` keep their values.
    val action = remember(scope) { ClientAction(scope) }

    val clients by store.clients.observe()
    val records by store.records.observe()
    val templates by store.templates.observe()
    // Runs again only when the observed templates change. The list itself comes from
    // `store.current`, not from the observed value.
    val forms = remember(templates) { store.current(TemplateKind.program) }
    // Runs again when the client id, records or templates change. A record whose id and version
    // match no template has a null kind, so it is left out, just like a record built on a
    // non-program form.
    val saved = remember(clientId, records, templates) {
        store.records(clientId).filter { store.template(it.templateId, it.templateVersion)?.kind == TemplateKind.program }
    }

    BackHandler(enabled = action.busy) {} // while creating, swallow the system back
    // The top-bar back button follows the same rule as the BackHandler above, so neither route can
    // leave the screen in the middle of a creation.
    PbScaffold(topBar = { PbTopBar("Program charts", onBack = { if (!action.busy) nav.up() }) }) { pad ->
        val client = clients.firstOrNull { it.id == clientId }
        // The client is looked up in the observed list on every recomposition. If no client
        // matches the id, the empty state below is shown instead.
        if (client != null) {
            Box(Modifier.fillMaxSize().padding(pad).background(appearance.sheet), contentAlignment = Alignment.TopCenter) {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 48.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                ) {
                    // Any error from the last creation attempt is shown at the top of the list,
                    // above both sections.
                    action.error?.let { text -> item(key = "error") { Text(text, style = PbFont.body, color = appearance.rust) } }

                    item(key = "saved-label", content = ProgramChartSlots.savedProgramsHeader)
                    // The section header stays in place even when there are no saved records, and
                    // this hint is added under it.
                    if (saved.isEmpty()) item(key = "empty") { Text("No program charts yet. Choose a form below to start one.", style = PbFont.body, color = appearance.inkMuted) }
                    // Record keys and template keys get different prefixes, so a record and a
                    // template with the same id can't clash inside this one LazyColumn. Only the
                    // first sheet gets `top = true`.
                    itemsIndexed(saved, key = { _, r -> "record-" + r.id }) { i, record ->
                        RecordSheet(record, top = i == 0, onClick = { if (!action.busy) nav.navigate(Routes.record(record.id)) })
                    }

                    item(key = "new-label", content = ProgramChartSlots.newProgramHeader)
                    if (forms.isEmpty()) item(key = "no-forms", content = ProgramChartSlots.noProgramForms)
                    items(forms, key = { "template-" + it.id }) { form ->
                        PbSecondaryButton(form.name, Modifier.fillMaxWidth(), enabled = !action.busy) {
                            action.run("Couldn’t create the program. Try again.") {
                                // Save pending edits before creating the new record.
                                edits.flush()
                                val fresh = store.newRecord(clientId, form)
                                // The new record is stored before the route with its id is pushed
                                // onto navigation.
                                store.upsert(fresh)
                                nav.navigate(Routes.record(fresh.id))
                            }
                        }
                    }
                    // While busy, a status line is added at the end of the list, below the form
                    // buttons.
                    if (action.busy) {
                        item(key = "working") { Text("Creating program…", style = PbFont.caption, color = appearance.inkMuted) }
                    }
                }
            }
        } else {
            EmptyState("Client unavailable", "Return to the client list.", modifier = Modifier.padding(pad))
        }
    }
}
