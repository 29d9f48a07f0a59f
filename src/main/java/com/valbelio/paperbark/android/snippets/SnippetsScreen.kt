/*
 * Lists the stored snippets and opens a bottom sheet to create, edit or delete one. A single
 * nullable `editing` state drives the flow. The top-bar icon, the empty-state button and a tap on
 * a row each set it to a snippet, and the sheet shows while it is non-null. The sheet edits a
 * local draft copy. Only a successful store call from `persist` clears `editing` and closes the
 * sheet; a failure keeps the draft and shows an error.
 */
package com.valbelio.paperbark.android.snippets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.PbBarIcon
import com.valbelio.paperbark.android.ui.components.PbBottomSheet
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.EmptyState
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.Snippet

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun SnippetsScreen() {
    val store = LocalStore.current
    val pb = LocalPb.current
    val scope = rememberCoroutineScope()
    // Observed from the store, so the list recomposes whenever the stored snippets change.
    val snippets by store.snippets.observe()
    // Null means no sheet is open. A new snippet gets a fresh random UUID and empty fields, and is
    // not in the store until it is saved.
    var editing by remember { mutableStateOf<Snippet?>(null) }

    PbScaffold(topBar = {
        PbTopBar("Snippets") {
            PbBarIcon(Icons.Outlined.Add, "New snippet") {
                editing = Snippet(id = UUID.randomUUID().toString(), title = "", body = "")
            }
        }
    }) { pad ->
        PbForm(Modifier.padding(pad)) {
            if (snippets.isEmpty()) {
                EmptyState(
                    title = "No snippets",
                    body = "Quick phrases you can drop into any notes field.",
                    action = { PbTextButton("New snippet", onClick = {
                        editing = Snippet(id = UUID.randomUUID().toString(), title = "", body = "")
                    }, icon = Icons.Outlined.Add) })
            } else {
                // Sorting on the lowercased title makes the order ignore case, so "apple" comes
                // before "Banana". The sort is redone on each recomposition.
                PbCard { snippets.sortedBy { it.title.lowercase() }.forEach { snippet ->
                    row {
                        Column(
                            Modifier.fillMaxWidth().clickable { editing = snippet },
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(snippet.title, style = PbFont.title, color = pb.ink)
                            // Only a two-line preview of the body is shown, cut off with an
                            // ellipsis.
                            Text(snippet.body, style = PbFont.body, color = pb.inkMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                } }
            }
        }
    }

    // The sheet state below is keyed on the snippet id, so opening a different snippet starts from
    // its own values, not busy and with no error.
    editing?.let { snippet ->
        var draft by remember(snippet.id) { mutableStateOf(snippet) }
        var busy by remember(snippet.id) { mutableStateOf(false) }
        var error by remember(snippet.id) { mutableStateOf<String?>(null) }
        // True while the id is absent from the observed list, which is the case for a snippet made
        // by either "New snippet" action. It picks the sheet heading and hides Delete.
        val isNew = snippets.none { it.id == snippet.id }

        // Saves the draft or deletes the snippet; the sheet closes only on success.
        fun persist(delete: Boolean) {
            // Stops a second tap from starting a duplicate store call while one is still running.
            if (busy) return
            busy = true
            error = null
            scope.launch {
                try {
                    if (delete) {
                        store.deleteSnippet(snippet.id)
                    } else {
                        store.upsert(draft)
                    }
                    // Reached only if the store call returned without throwing, so the sheet
                    // closes only on success.
                    editing = null
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving the screen mid-call is not reported
                    // as a save or delete failure.
                    throw e
                } catch (e: Exception) {
                    error = if (delete) {
                        "Couldn't delete this snippet. Try again."
                    } else {
                        "Couldn't save this snippet. Your text is still here. Try again."
                    }
                } finally {
                    // Runs on success and failure alike, re-enabling the controls so the user can
                    // retry.
                    busy = false
                }
            }
        }

        // While a call is running, the sheet can be neither dismissed nor closed by its dismiss
        // callback.
        PbBottomSheet(onDismiss = { if (!busy) editing = null }, dismissible = !busy) {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(if (isNew) "New snippet" else "Edit snippet", style = PbFont.headline, color = pb.ink)
                PbTextField(draft.title, { draft = draft.copy(title = it) }, label = "Title", enabled = !busy)
                // The body field is capped at 240dp so long text does not push the buttons out of
                // reach in the scrolling column.
                PbTextField(draft.body, { draft = draft.copy(body = it) }, label = "Text", multiline = true, enabled = !busy, modifier = Modifier.heightIn(max = 240.dp))
                error?.let { Text(it, style = PbFont.body, color = pb.rust) }
                // Saving needs a non-blank title; the body may be empty.
                PbPrimaryButton(if (busy) "Working…" else "Save", enabled = !busy && draft.title.isNotBlank(), onClick = { persist(false) })
                if (!isNew) {
                    PbSecondaryButton("Delete", modifier = Modifier.fillMaxWidth(), enabled = !busy, destructive = true, onClick = { persist(true) })
                }
                // Cancel drops the draft without any store call.
                PbSecondaryButton("Cancel", modifier = Modifier.fillMaxWidth(), enabled = !busy, onClick = { editing = null })
            }
        }
    }
}
