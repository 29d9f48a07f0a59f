/*
 * Shows the user's clients from the local store as a searchable list, with the most recently
 * active clients first. A filter menu switches between active and archived clients. A card offers
 * to reopen an unfinished client draft. ClientsScreen observes the store's clients and records and
 * works out each client's latest record and latest update. It then filters and sorts the clients
 * and passes each one, with its latest record, to ClientRow, which draws one tappable line. Each
 * tap navigates through the NavHostController to a route built by Routes.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.PbBarIcon
import com.valbelio.paperbark.android.ui.components.PbMenu
import com.valbelio.paperbark.android.ui.components.PbMenuItem
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.EmptyState
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord

/**
 * Derived collections are wrapped in remember with their inputs as keys, so grouping and sorting
 * rerun only when records, clients, the query or the archive toggle change.
 */
@Composable
fun ClientsScreen(nav: NavHostController) {
    val store = LocalStore.current
    val pb = LocalPb.current
    val clients by store.clients.observe()
    val records by store.records.observe()
    // rememberSaveable keeps the search text and archive toggle across rotation and recreation.
    // The menu flag below uses plain remember, so a recreated screen starts with the menu closed.
    var query by rememberSaveable { mutableStateOf("") }
    var showArchived by rememberSaveable { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Per client: the most recent record by date and the latest update time of any record.
    val latest = remember(records) { records.groupBy { it.clientId }.mapValues { v -> v.value.maxByOrNull { it.date } to v.value.maxOf { it.updatedAt } } }
    // The archived filter is an equality test, so each view shows exactly one of the two sets. A
    // blank query keeps every client; otherwise the name or any tag must contain it, ignoring
    // case. The sort key falls back to createdAt when a client has no records. For example, a
    // client whose last record was updated at 200 sorts below one created at 300 with no records.
    // Because latest comes from groupBy, its lists are never empty and maxOf cannot throw.
    val visible = remember(clients, query, showArchived, latest) {
        clients.filter { it.archived == showArchived }
            .filter { query.isBlank() || it.fullName.contains(query, ignoreCase = true) || it.tags.any { t -> t.contains(query, ignoreCase = true) } }
            .sortedByDescending { latest[it.id]?.second ?: it.createdAt }
    }

    PbScaffold(
        topBar = {
            PbTopBar(
                title = if (showArchived) "Archived" else "Clients",
                actions = {
                    Box { 
                        // The menu is inside the same Box as its icon so it anchors there.
                        // Choosing the item flips the toggle and closes the menu in one step.
                        PbBarIcon(Icons.Outlined.FilterList, "Filter") { menuOpen = true }
                        PbMenu(menuOpen, { menuOpen = false }) {
                            PbMenuItem("Show archived", trailing = if (showArchived) Icons.Outlined.Check else null,
                                onClick = { showArchived = !showArchived; menuOpen = false })
                        }
                    }
                    PbBarIcon(Icons.Outlined.Add, "Add client") { nav.navigate(Routes.clientNew()) }
                }
            )
        }
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopCenter) {
            // The list is capped at 560dp and centred by the surrounding Box, so it stays readable
            // on wide screens.
            LazyColumn(
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                contentPadding = PaddingValues(16.dp, 12.dp),
            ) {
                // The search field is the first list item, so it scrolls away with the rows
                // instead of staying fixed.
                item {
                    PbTextField(query, { query = it }, placeholder = "Name or tag",
                        modifier = Modifier.padding(bottom = 16.dp),
                        capitalization = KeyboardCapitalization.Words)
                }
                // The draft card appears when ClientDraft reports either unsaved changes or a
                // blocked state, and it is placed above the results whatever the current filter.
                if (ClientDraft.hasChanges || ClientDraft.blocked) {
                    item(key = "unfinished-client") {
                        PbCard(modifier = Modifier.padding(bottom = 16.dp)) {
                            row {
                                // A notice from ClientDraft replaces the default message when
                                // present.
                                Text(ClientDraft.notice ?: "Unfinished client details are saved on this phone.",
                                    style = PbFont.body, color = pb.ink)
                            }
                            row {
                                // The label depends on blocked. The button opens the stored draft
                                // route, or "new" when no route is set.
                                PbTextButton(if (ClientDraft.blocked) "Review unfinished details" else "Resume unfinished details") {
                                    nav.navigate(Routes.clientEdit(ClientDraft.route ?: "new"))
                                }
                            }
                        }
                    }
                }
                // The query case is checked first, so an empty search inside the archived view
                // still reads "No matching clients" and offers Clear search. The archived case has
                // no action; the default case offers Add client.
                if (visible.isEmpty()) {
                    item {
                        EmptyState(
                            title = when { query.isNotBlank() -> "No matching clients"; showArchived -> "No archived clients"; else -> "No clients yet" },
                            body = when { query.isNotBlank() -> "Try another name or tag."; showArchived -> "Archived clients show here."; else -> "Add your first client to start a file." },
                            action = when { query.isNotBlank() -> ({ PbTextButton("Clear search") { query = "" } }); showArchived -> null; else -> ({ PbTextButton("Add client", icon = Icons.Outlined.Add) { nav.navigate(Routes.clientNew()) } }) },
                        )
                    }
                }
                // Keying rows by client.id keeps each row's identity when the sort order changes.
                itemsIndexed(visible, key = { _, client -> client.id }) { index, client ->
                    val last = latest[client.id]?.first
                    ClientRow(client, last) { nav.navigate(Routes.client(client.id)) }
                    // Comparing against lastIndex draws dividers only between rows, never after
                    // the last one.
                    if (index < visible.lastIndex) HorizontalDivider(color = pb.inkMuted)
                }
            }
        }
    }
}

/**
 * Draws one client line: a round initials badge, the full name cut to one line, then the latest
 * record's date or "No records", followed by tags.
 */
@Composable
fun ClientRow(client: Client, last: ClientRecord?, onClick: () -> Unit) {
    val pb = LocalPb.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 40dp circle, so badges line up whatever the initials are.
        Box(Modifier.size(40.dp).clip(CircleShape).background(pb.leafTint), contentAlignment = Alignment.Center) {
            Text(client.initials, style = PbFont.label, color = pb.leafPressed)
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(client.fullName, style = PbFont.title, color = pb.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (last != null) Text(Fmt.dayMonth(last.date), style = PbFont.data, color = pb.inkMuted)
                else Text("No records", style = PbFont.caption, color = pb.inkMuted)
                // Only the first three tags are shown, each prefixed by a dot separator, so long
                // tag lists do not widen the row.
                client.tags.take(3).forEach {
                    Text("· $it", style = PbFont.caption, color = pb.inkMuted, maxLines = 1)
                }
            }
        }
    }
}
