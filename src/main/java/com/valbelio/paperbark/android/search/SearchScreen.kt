package com.valbelio.paperbark.android.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.EmptyState
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.Search

/** Global search across every field of every record. */
@Composable
fun SearchScreen(nav: NavHostController) {
    val store = LocalStore.current
    val pb = LocalPb.current
    // Observing the store's records makes this screen recompose whenever they change, so the hits
    // below follow store updates without a manual refresh.
    val records by store.records.observe()
    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // Hits are recomputed from the current query and records on each recomposition.
    val hits = Search.find(query, records)

    PbScaffold(topBar = { Text("Search") }) { pad ->
        PbForm(modifier = Modifier.padding(pad)) {
            PbTextField(
                query, { query = it },
                placeholder = "Search all notes",
            )
            // Queries of zero or one character show the prompt whatever hits holds; for example,
            // "a" shows the prompt and "ab" shows results or the no-results message.
            if (query.length < 2) {
                EmptyState("Search all notes", "Every record, every field.")
            } else if (hits.isEmpty()) {
                // The query is shown in quotes exactly as typed.
                EmptyState("No results for \"$query\"", "Try a different word.")
            } else {
                PbCard {
                    // Each hit becomes one row inside a single card, in the order Search.find
                    // returned them.
                    for (h in hits) {
                        // Hits whose client or template no longer resolves are skipped.
                        val client = store.client(h.record.clientId) ?: continue
                        // The template is looked up by both id and the record's stored version, so
                        // each record is labelled with the template version it was saved under.
                        val template = store.template(h.record.templateId, h.record.templateVersion) ?: continue
                        row {
                            // The whole column is the tap target and opens the record's route,
                            // built from its id.
                            Column(Modifier.fillMaxWidth().clickable { nav.navigate(Routes.record(h.record.id)) }, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // weight(1f) gives the name all width left after the date,
                                    // keeping the date at the row's end.
                                    Text(client.fullName, style = PbFont.title, color = pb.ink, modifier = Modifier.weight(1f))
                                    Text(Fmt.date(h.record.date), style = PbFont.data, color = pb.inkMuted)
                                }
                                Text(template.name, style = PbFont.caption, color = pb.leaf)
                                // If the template has no field with this id, the raw field id is
                                // shown as the label.
                                val fieldLabel = template.field(h.fieldId)?.label ?: h.fieldId
                                // Label and excerpt share at most three lines, cut with an
                                // ellipsis.
                                Text("$fieldLabel: ${h.excerpt}", style = PbFont.body, color = pb.inkMuted, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}
