/*
 * Edits one client through the shared ClientDraft object, which holds the draft in place of local
 * screen state. On entering, a LaunchedEffect starts the draft for the route id from the stored
 * client, and an empty scaffold shows until it finishes. If the draft has no client or belongs to
 * another route, UnfinishedClientScreen offers to resume or discard it. Otherwise each field
 * change goes through ClientDraft.update, conflicts are checked against the observed store list,
 * and Save runs through ClientAction, whose busy and error values the screen reads. Back, discard
 * and conflict actions navigate only when ClientDraft.clear returns true.
 */
package com.valbelio.paperbark.android.clients

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.fields.PbDateRow
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.PbBarAction
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn

/** Edit a client. */
@Composable
fun ClientEditScreen(nav: NavHostController, id: String) {
    val store = LocalStore.current
    val scope = rememberCoroutineScope()
    // The client list is observed so a change or deletion in the store recomposes the screen and
    // recomputes the conflict check below.
    val clients by store.clients.observe()
    // Keyed on id, so opening a different id resets this to false until the effect below has
    // started a draft for that id.
    var initialized by remember(id) { mutableStateOf(false) }
    // Runs again whenever id changes, passing the stored client for that id as the base of the
    // draft.
    LaunchedEffect(id) {
        ClientDraft.start(id, store.client(id))
        initialized = true
    }
    val client = ClientDraft.client
    // This stops a draft left over from another id from rendering before start has run for this
    // one.
    if (!initialized) {
        PbScaffold(topBar = { PbTopBar("Client details", onBack = { nav.up() }) }) { }
        return
    }
    // A null client or a draft tied to another route sends the user to the unfinished screen,
    // whose callback retries start for this id after a discard.
    if (client == null || ClientDraft.route != id) {
        UnfinishedClientScreen(nav) {
            ClientDraft.start(id, store.client(id))
        }
        return
    }
    val isNew = ClientDraft.isNew
    // Without a stored date of birth, the picker starts 40 years before today.
    val dob = client.dateOfBirth ?: Clock.System.todayIn(TimeZone.currentSystemDefault()).minus(40, DateTimeUnit.YEAR)
    // dobPresent drives both the switch and whether the date row is shown; dob is only the value
    // the switch applies when turned on.
    val dobPresent = client.dateOfBirth != null
    // Remembered per coroutine scope, so busy and error survive recomposition.
    val action = remember(scope) { ClientAction(scope) }
    var showDiscard by remember { mutableStateOf(false) }
    // currentClient is null when the stored client has been deleted or was never saved, and
    // conflictsWith decides whether that or a changed copy counts as a conflict.
    val currentClient = clients.firstOrNull { it.id == client.id }
    val hasConflict = ClientDraft.conflictsWith(currentClient)

    // While a save is busy, back does nothing. Unsaved changes open the discard dialog instead of
    // leaving. Otherwise the draft is cleared, and a failed clear keeps the user on this screen.
    fun back() {
        if (action.busy) return
        if (ClientDraft.hasChanges) {
            showDiscard = true
            return
        }
        if (ClientDraft.clear()) nav.up()
    }
    // System back goes through the same checks as the top bar arrow.
    BackHandler { back() }

    PbScaffold(
        topBar = {
            PbTopBar(
                if (client.fullName.isEmpty()) "New client" else client.fullName,
                onBack = { back() },
                actions = {
                    PbBarAction(
                        if (action.busy) "Saving…" else "Save",
                        enabled = client.firstName.isNotBlank() && !action.busy && !hasConflict,
                        onClick = {
                            val submitted = ClientDraft.prepared()
                            action.run("Couldn’t finish saving. Your unfinished details are kept; check the message below and try again.") {
                                // The conflict is checked again against the stored copy just
                                // before writing, because it may have changed after the button was
                                // enabled; throwing here skips the upsert.
                                if (ClientDraft.conflictsWith(store.client(submitted.id))) throw IllegalStateException("Check failed.")
                                store.upsert(submitted)
                                // At this point the upsert has already run, so a failed saved
                                // check only reports an error; the store keeps the written client.
                                if (!ClientDraft.saved(submitted)) throw IllegalStateException("Check failed.")
                                // A new client's edit route is popped before opening its detail
                                // route, so back from the detail doesn't return to the blank form;
                                // an existing client just goes up.
                                if (isNew) {
                                    nav.popBackStack()
                                    nav.navigate(Routes.client(submitted.id, true))
                                } else nav.up()
                            }
                        },
                    )
                },
            )
        },
    ) { pad ->
        PbForm(Modifier.padding(pad)) {
            // The save error and the draft's own notice are shown separately, and either can
            // appear alone.
            action.error?.let { Text(it, color = LocalPb.current.rust, style = PbFont.body) }
            ClientDraft.notice?.let { Text(it, color = LocalPb.current.rust, style = PbFont.body) }
            // The stored client won't be overwritten while this panel shows, because Save stays
            // disabled when hasConflict is true.
            if (hasConflict) {
                Text(
                    "The saved client has changed or was deleted since these details were started. Review your unfinished details below. Save them as a separate client or discard them; the saved client will not be overwritten.",
                    color = LocalPb.current.rust, style = PbFont.body,
                )
                // Navigation to the new-client route happens only if copyAsNew actually turned the
                // draft into a new one.
                PbSecondaryButton("Keep as a new client", enabled = !action.busy) {
                    ClientDraft.copyAsNew()
                    if (ClientDraft.isNew) nav.navigate(Routes.clientNew())
                }
                // This opens the same discard dialog used by back.
                PbSecondaryButton("Discard unfinished details", enabled = !action.busy, destructive = true) {
                    showDiscard = true
                }
            }

            PbSection("Name") {
                row {
                    // Each field writes a copied client back into the draft and is disabled while
                    // a save is running.
                    PbTextField(client.firstName, { v -> ClientDraft.update { it.copy(firstName = v) } }, label = "First name", enabled = !action.busy, capitalization = KeyboardCapitalization.Words)
                }
                row {
                    PbTextField(client.surname, { v -> ClientDraft.update { it.copy(surname = v) } }, label = "Surname", enabled = !action.busy, capitalization = KeyboardCapitalization.Words)
                }
                row {
                    // Turning the switch on stores dob, which is the saved date or the
                    // 40-years-ago fallback; turning it off stores null. Busy is checked inside
                    // the lambda because no enabled flag is passed here.
                    PbSwitchRow("Date of birth", dobPresent) { on ->
                        if (!action.busy) ClientDraft.update { it.copy(dateOfBirth = if (on) dob else null) }
                    }
                }
                if (dobPresent) {
                    row {
                        // Date changes are ignored while a save is running, the same as the switch
                        // above.
                        PbDateRow("Born", dob) { value ->
                            if (!action.busy) ClientDraft.update { it.copy(dateOfBirth = value) }
                        }
                    }
                }
            }
            PbSection("Contact") {
                row {
                    PbTextField(client.mobile, { v -> ClientDraft.update { it.copy(mobile = v) } }, label = "Mobile", enabled = !action.busy, keyboardType = KeyboardType.Phone)
                }
                row {
                    PbTextField(client.email, { v -> ClientDraft.update { it.copy(email = v) } }, label = "Email", enabled = !action.busy, keyboardType = KeyboardType.Email, capitalization = KeyboardCapitalization.None)
                }
                row {
                    PbTextField(client.addressLine, { v -> ClientDraft.update { it.copy(addressLine = v) } }, label = "Address", enabled = !action.busy, capitalization = KeyboardCapitalization.Words)
                }
                row {
                    PbTextField(client.suburb, { v -> ClientDraft.update { it.copy(suburb = v) } }, label = "Suburb", enabled = !action.busy, capitalization = KeyboardCapitalization.Words)
                }
                row {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // Equal weights split the row evenly between state and postcode, with 16dp
                        // between them.
                        PbTextField(client.state, { v -> ClientDraft.update { it.copy(state = v) } }, Modifier.weight(1f), label = "State", enabled = !action.busy, capitalization = KeyboardCapitalization.Characters)
                        PbTextField(client.postcode, { v -> ClientDraft.update { it.copy(postcode = v) } }, Modifier.weight(1f), label = "Postcode", enabled = !action.busy, keyboardType = KeyboardType.Number)
                    }
                }
                row {
                    PbTextField(client.emergencyContact, { v -> ClientDraft.update { it.copy(emergencyContact = v) } }, label = "Emergency contact", enabled = !action.busy, capitalization = KeyboardCapitalization.Words)
                }
            }
            PbSection("More", "Separate tags with commas.") {
                row {
                    PbTextField(client.occupation, { v -> ClientDraft.update { it.copy(occupation = v) } }, label = "Occupation", enabled = !action.busy, capitalization = KeyboardCapitalization.Words)
                }
                row {
                    // Tags are edited as raw text held in ClientDraft.tagText rather than as a
                    // client field, and updateTags receives that text unchanged.
                    PbTextField(ClientDraft.tagText, { ClientDraft.updateTags(it) }, label = "Tags", enabled = !action.busy, capitalization = KeyboardCapitalization.None)
                }
            }
        }
    }
    // Both back and the conflict panel's discard button show this dialog.
    if (showDiscard) {
        PbDialog(
            title = "Discard changes?",
            body = "These client details have not been saved.",
            onDismiss = { showDiscard = false },
            actions = {
                PbPrimaryButton("Keep editing") { showDiscard = false }
                ClientDraft.notice?.let { Text(it, color = LocalPb.current.rust, style = PbFont.body) }
                PbSecondaryButton("Discard changes", destructive = true) {
                    // If clear fails, the dialog stays open and the draft's notice above explains
                    // why.
                    if (ClientDraft.clear()) {
                        showDiscard = false
                        nav.up()
                    }
                }
            },
        )
    }
}

/** Shown when the draft belongs to another client or the client can’t be loaded. */
@Composable
private fun UnfinishedClientScreen(nav: NavHostController, start: () -> Unit) {
    // This dialog flag is separate from the one in ClientEditScreen because this composable
    // replaces the form.
    var showDiscard by remember { mutableStateOf(false) }
    val client = ClientDraft.client
    // Whether unresolved draft details exist decides both the headline and whether a discard
    // button is offered.
    val hasUnresolved = ClientDraft.hasUnresolved()
    PbScaffold(
        topBar = {
            PbTopBar("Client details", onBack = { nav.up() })
        },
    ) { pad ->
        PbForm(Modifier.padding(pad)) {
            Text(if (hasUnresolved) "Unfinished client details" else "Client unavailable", style = PbFont.headline)
            // A notice from the draft takes precedence over both default messages.
            Text(
                ClientDraft.notice ?: if (client != null)
                    "Resume or discard your unfinished client details before editing another client."
                else "This client may have been deleted. Return to the client list.",
                style = PbFont.body,
            )
            if (client != null) {
                PbPrimaryButton("Resume unfinished details") {
                    // Resuming navigates to the route the draft belongs to; checkNotNull throws if
                    // a client exists without a route.
                    nav.navigate(Routes.clientEdit(checkNotNull(ClientDraft.route)))
                }
            }
            if (hasUnresolved) {
                PbSecondaryButton("Discard unfinished details", destructive = true) { showDiscard = true }
            }
        }
    }
    if (showDiscard) {
        PbDialog(
            title = "Discard unfinished client details?",
            body = "This removes only the unfinished draft. Saved clients are kept.",
            onDismiss = { showDiscard = false },
            actions = {
                ClientDraft.notice?.let { Text(it, color = LocalPb.current.rust, style = PbFont.body) }
                PbPrimaryButton("Keep draft") { showDiscard = false }
                PbSecondaryButton("Discard draft", destructive = true) {
                    // After a successful clear, start() builds a fresh draft for the requested id
                    // in place of the discarded one.
                    if (ClientDraft.clear()) {
                        showDiscard = false
                        start()
                    }
                }
            },
        )
    }
}
