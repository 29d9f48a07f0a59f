/*
 * Shows one client's detail screen: a header card, action rows for new records, intake, program
 * charts and attachments, the client's intake-link cards and record rows, plus dialogs for
 * sharing, backup, archiving and erasing. Data comes from the store's observed lists, so any store
 * write recomposes the screen with fresh values. Every write goes through the one ClientAction,
 * whose busy flag disables rows, buttons, menus and back navigation until the work ends, and whose
 * error text is shown in the list and in the open dialog. Most writes call edits.flush() before
 * touching the store.
 */
package com.valbelio.paperbark.android.clients

import android.content.Intent
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.RetentionNotice
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.intake.IntakeService
import com.valbelio.paperbark.android.intake.LocalIntake
import com.valbelio.paperbark.android.records.IntakeOffer
import com.valbelio.paperbark.android.share.ShareSheet
import com.valbelio.paperbark.android.ui.components.PbBarIcon
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbMenu
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbMenuItem
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbRowLabel
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.buttonRow
import com.valbelio.paperbark.android.ui.components.navRow
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.domain.ChartTemplate
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.TemplateKind

import kotlinx.coroutines.launch

@Composable
fun ClientDetailScreen(
    nav: NavHostController,
    clientId: String,
    /** When true and the client has no intake yet, the intake offer opens on entry. */
    offerIntake: Boolean = false,
) {
    val store = LocalStore.current
    val pb = LocalPb.current
    // Remembered so the same host survives recomposition; toast below shows messages on it.
    val snackbars = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val edits = LocalRecordEdits.current
    // Keyed on the coroutine scope, so one ClientAction and its busy and error state live as long
    // as that scope.
    val action = remember(scope) { ClientAction(scope) }

    fun toast(m: String) {
        // showSnackbar suspends until the message is dismissed, so it runs in its own coroutine
        // and the caller returns at once.
        scope.launch { snackbars.showSnackbar(m) }
    }

    // Each observed list is read through a delegate, so a change to any of them recomposes this
    // screen.
    val clients by store.clients.observe()
    val allRecords by store.records.observe()
    val allAttachments by store.attachments.observe()
    val allIntakeLinks by store.intakeLinks.observe()
    val intake = LocalIntake.current
    val context = LocalContext.current

    // Null when no client has this id, for example right after the client is erased while this
    // screen is still on the back stack.
    val client = clients.firstOrNull { it.id == clientId }

    // With no client there is nothing to show, so a bare scaffold with a back button is drawn and
    // the early return skips everything below.
    if (client == null) {
        PbScaffold(
            topBar = {
        PbTopBar(title = "Client unavailable", onBack = { nav.up() })
            },
        ) { }
        return
    }

    // allRecords is used only as a key: when the observed list changes, the client's records are
    // read again from the store.
    val records = remember(allRecords, clientId) { store.records(clientId) }
    val sessionTemplates = store.current(TemplateKind.session)
    val intakeTemplates = store.current(TemplateKind.intake)
    // A record counts as an intake only if its exact template id and version resolve to an intake
    // template; a record whose template lookup returns null is not counted.
    val hasIntake = records.any {
        store.template(it.templateId, it.templateVersion)?.kind == TemplateKind.intake
    }

    var menu by remember { mutableStateOf(false) }
    var recordMenu by remember { mutableStateOf(false) }
    var intakeMenu by remember { mutableStateOf(false) }
    var shareSheet by remember { mutableStateOf(false) }
    var backup by remember { mutableStateOf(false) }
    var archiveConfirm by remember { mutableStateOf(false) }
    var trashConfirm by remember { mutableStateOf(false) }
    // Saveable and keyed on clientId, so the offer's open state survives recreation; with
    // offerIntake true and no intake record it starts open, otherwise closed.
    var intakeOfferOpen by rememberSaveable(clientId) { mutableStateOf(offerIntake && !hasIntake) }

    // Saves pending edits, creates the record and opens it.
    fun newRecord(t: ChartTemplate, intake: Boolean) {
        // If flush or the create throws, the later steps in the block do not run, so no navigation
        // happens.
        action.run(
            message = "Couldn’t create the record. Try again.",
            work = {
                edits.flush()
                val record = store.newRecord(clientId, t)
                store.upsert(record)
                nav.navigate(if (intake) Routes.intake(record.id) else Routes.record(record.id))
            },
        )
    }

    // Sends the intake form as a link and hands its message to the share sheet. It stores the link,
    // so it runs as one of the screen's writes.
    fun sendIntakeLink(template: ChartTemplate) {
        // The send result decides the outcome: a link opens the system chooser, and the other two
        // results only show a snackbar.
        action.run(message = "Couldn’t send the intake link. Try again.") {
            // The chooser wraps a plain-text ACTION_SEND whose text is the message built from the
            // client and the new link.
            when (val sent = intake.send(client, template)) {
                is IntakeService.SendResult.Sent -> context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, intake.message(client, sent.link)),
                        "Send intake link",
                    ),
                )
                IntakeService.SendResult.NeedsSetup -> toast("Intake link not set up")
                is IntakeService.SendResult.Failed -> toast(sent.reason)
            }
        }
    }

    // While a write runs, this empty handler takes the system back press, so the user cannot leave
    // mid-write; the top bar's back arrow checks busy the same way.
    BackHandler(enabled = action.busy) { }
    PbScaffold(
        topBar = {
        PbTopBar(
            title = client.fullName,
            onBack = { if (!action.busy) nav.up() },
            actions = {
            Box {
                PbBarIcon(
                    icon = Icons.Outlined.MoreVert,
                    contentDescription = "More",
                    onClick = { if (!action.busy) menu = true },
                )
                PbMenu(
                    expanded = menu,
                    onDismiss = { menu = false },
                ) {
                    PbMenuItem(
                        text = "Edit details",
                        icon = Icons.Outlined.Edit,
                        onClick = {
                            menu = false
                            nav.navigate(Routes.clientEdit(clientId))
                        },
                    )
                    // The sheet opens only after flush succeeds: shareSheet is set after the flush
                    // in the same block, so a throwing flush leaves it closed.
                    PbMenuItem(
                        text = "Share client records PDF",
                        icon = Icons.Outlined.Share,
                        onClick = {
                            menu = false
                            action.run(
                                message = "Couldn’t save the latest changes. Try sharing again.",
                                work = {
                                    edits.flush()
                                    shareSheet = true
                                },
                            )
                        },
                    )
                    // The menu offers Unarchive or Archive depending on the client's current flag;
                    // Unarchive writes at once, while Archive first opens a confirmation dialog.
                    if (client.archived) {
                        PbMenuItem(
                            text = "Unarchive",
                            icon = Icons.Outlined.Unarchive,
                            onClick = {
                                menu = false
                                action.run(
                                    message = "Couldn’t unarchive the client. Try again.",
                                    work = {
                                        edits.flush()
                                        store.upsert(client.copy(archived = false))
                                    },
                                )
                            },
                        )
                    } else {
                        PbMenuItem(
                            text = "Archive",
                            icon = Icons.Outlined.Archive,
                            onClick = {
                                menu = false
                                archiveConfirm = true
                            },
                        )
                    }
                    PbMenuItem(
                        text = "Erase from this phone",
                        icon = Icons.Outlined.Delete,
                        destructive = true,
                        onClick = {
                            menu = false
                            trashConfirm = true
                        },
                    )
                }
            }
            },
        )
    },
        snackbarHost = snackbars,
    ) { innerPadding ->
    Box(
            modifier = Modifier
        .fillMaxSize()
        .padding(innerPadding)
        .background(pb.sheet),
            contentAlignment = Alignment.TopCenter,
        ) {
    // Capped at 560dp wide and centred by the enclosing Box, so on wide screens the list stays a
    // readable column.
    LazyColumn(
            modifier = Modifier
        .widthIn(max = 560.dp)
        .fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
    item("header") {
       PbCard {
                row { Header(client) }
            }
        }

            // The last failure text from ClientAction, shown at the top of the list while it is
            // set.
            action.error?.let {
        item("error") {
                Text(it, style = PbFont.body, color = pb.rust)
            }
        }
            if (action.busy) {
        item("working") { Text("Saving…", style = PbFont.caption, color = pb.inkMuted) }
        }
        item("actions") {
       PbCard {
                row {
                    Box {
                        // With two or more session templates the row opens a picker menu; with
                        // fewer it creates the record directly.
                        if (sessionTemplates.size > 1) {
                            PbRowLabel(
                                label = "New record",
                                icon = Icons.Outlined.AddCircleOutline,
                                disclosure = true,
                                modifier = Modifier
        .clickable(enabled = !action.busy) { recordMenu = true },
                            )
                            PbMenu(expanded = recordMenu, onDismiss = { recordMenu = false }) {
                                sessionTemplates.forEach { template ->
                                    PbMenuItem(
                                        text = template.name,
                                        onClick = {
                                            recordMenu = false
                                            newRecord(template, false)
                                        },
                                    )
                                }
                            }
                        } else {
                            // Zero or one session template: a single row, no picker.
                            val only = sessionTemplates.firstOrNull()
                            // For a single template named "Treatment" the label reads "New
                            // treatment"; with no template it reads "New record" and a tap does
                            // nothing, since only is null.
                            PbRowLabel(
                                label = "New ${only?.name?.lowercase() ?: "record"}",
                                icon = Icons.Outlined.AddCircleOutline,
                                modifier = Modifier.clickable(enabled = !action.busy) {
                                    only?.let { template -> newRecord(template, false) }
                                },
                            )
                        }
                    }
                }
                // Intake rows appear only while the client has no intake record and at least one
                // intake template exists.
                if (!hasIntake && intakeTemplates.isNotEmpty()) {
                    row {
                        Box {
                            // Several templates: the menu creates the chosen intake record
                            // directly. One template: the tap opens the intake offer, which
                            // creates from that template.
                            if (intakeTemplates.size > 1) {
                                PbRowLabel(
                                    label = "Start intake",
                                    icon = Icons.Outlined.ListAlt,
                                    disclosure = true,
                                    modifier = Modifier
        .clickable(enabled = !action.busy) { intakeMenu = true },
                                )
                                PbMenu(expanded = intakeMenu, onDismiss = { intakeMenu = false }) {
                                    intakeTemplates.forEach { template ->
                                        PbMenuItem(
                                            text = template.name,
                                            onClick = {
                                                intakeMenu = false
                                                newRecord(template, true)
                                            },
                                        )
                                    }
                                }
                            } else {
                                PbRowLabel(
                                    label = "Start intake",
                                    icon = Icons.Outlined.ListAlt,
                                    modifier = Modifier.clickable(enabled = !action.busy) {
                                        intakeOfferOpen = true
                                    },
                                )
                            }
                        }
                    }
                    buttonRow("Send intake form as a link", Icons.Outlined.Link) {
                        // Always sends the first intake template, even when several exist.
                        sendIntakeLink(intakeTemplates.first())
                    }
                }
                navRow(
                    label = "Program charts",
                    icon = Icons.Outlined.DirectionsWalk,
                    onClick = { if (!action.busy) nav.navigate(Routes.program(clientId)) },
                )
                // The count is taken from the observed attachments list, so it updates as
                // attachments change; three attachments show "3".
                buttonRow(
                    label = "Attachments",
                    icon = Icons.Outlined.AttachFile,
                    value = allAttachments.count { it.clientId == clientId }.toString(),
                    onClick = {
                        if (!action.busy) nav.navigate(Routes.attachments(clientId, null))
                    },
                )
            }
        }

        // One card per intake link belonging to this client; the "intake-" and "record-" key
        // prefixes keep these keys apart from the record rows' keys in the same list.
        items(allIntakeLinks.filter { it.clientId == clientId }, key = { "intake-${it.id}" }) { link ->
            IntakeLinkCard(link, onOpenRecord = { nav.navigate(Routes.record(it)) }, onMessage = ::toast)
        }

        item("records-label", content = ClientDetailSlots.recordsHeader)
        // An empty list gets a placeholder line under the records header instead of nothing.
        if (records.isEmpty()) {
        item("empty") {
                Text("No records yet.", style = PbFont.body, color = pb.inkMuted)
            }
        }
        // Keyed by record id so each row keeps its state when records are added or reordered.
        itemsIndexed(records, key = { _, record -> "record-${record.id}" }) { index, record ->
            RecordRow(
                index = index,
                record = record,
                records = records,
                action = action,
                store = store,
                controller = nav,
            )
        }
        }
    }
    }

    if (shareSheet) {
            // The sheet gets the client and this screen's records list and closes itself by
            // clearing the flag.
            ShareSheet(client, records) { shareSheet = false }
    }
    // Reached from the "Back up all clients first" button in either confirmation dialog, which
    // closes that dialog first.
    if (backup) {
        ClientBackupDialog(onDismiss = { backup = false })
    }
    // The offer flag can outlive the conditions it was set under, so they are checked again here;
    // once an intake record exists the offer no longer shows.
    if (intakeOfferOpen && !hasIntake && intakeTemplates.isNotEmpty()) {
        IntakeOffer(
            client = client,
            onDismiss = { intakeOfferOpen = false },
        ) {
            // Uses the first intake template, matching the single-template case that opens this
            // offer.
            newRecord(intakeTemplates.first(), true)
        }
    }

    // Tapping outside is ignored while busy, so the dialog stays until the write finishes or
    // fails.
    if (archiveConfirm) {
        PbDialog(
            title = "Archive ${client.fullName}?",
            body = RetentionNotice.text,
            onDismiss = { if (!action.busy) archiveConfirm = false },
        ) {
            // A failed archive leaves the dialog open, and the error text appears here.
            action.error?.let { Text(it, style = PbFont.body, color = pb.rust) }
            PbPrimaryButton(
                label = "Back up all clients first",
                enabled = !action.busy,
                onClick = {
                    archiveConfirm = false
                    backup = true
                },
            )
            // If flush or upsert throws, the later steps are skipped, so the dialog stays open and
            // the screen stays put; on success the dialog closes and navigation goes back.
            PbSecondaryButton(
                label = if (action.busy) "Archiving…" else "Archive",
                modifier = Modifier.fillMaxWidth(),
                enabled = !action.busy,
                destructive = true,
                onClick = {
                    action.run(
                        message = "Couldn’t archive the client. Try again.",
                        work = {
                            edits.flush()
                            store.upsert(client.copy(archived = true))
                            archiveConfirm = false
                            nav.up()
                        },
                    )
                },
            )
            PbSecondaryButton(
                label = "Cancel",
                onClick = { archiveConfirm = false },
                modifier = Modifier.fillMaxWidth(),
                enabled = !action.busy,
            )
        }
    }

    if (trashConfirm) {
        // Both counts are read each time the dialog recomposes; attachments come from a direct
        // store call, not the observed list used for the Attachments row.
        val recordCount = records.size
        val attachmentCount = store.attachments(clientId).size
        PbDialog(
            title = "Erase ${client.fullName} from this phone?",
            body =
                "$recordCount records and $attachmentCount attachments go for good, and " +
                "nothing here can bring them back. Archives you have already written still " +
                "hold them. Health records have retention periods; check that erasing is the " +
                "right answer before you do it.",
            onDismiss = { if (!action.busy) trashConfirm = false },
        ) {
            action.error?.let { Text(it, style = PbFont.body, color = pb.rust) }
            PbPrimaryButton(
                label = "Back up all clients first",
                enabled = !action.busy,
                onClick = {
                    trashConfirm = false
                    backup = true
                },
            )
            // After deleteClient succeeds the screen navigates back; if it returns here, the
            // null-client branch above handles the missing client.
            PbSecondaryButton(
                label = if (action.busy) "Erasing…" else "Erase this client",
                modifier = Modifier.fillMaxWidth(),
                enabled = !action.busy,
                destructive = true,
                onClick = {
                    action.run(
                        message = "Couldn’t finish erasing the client. Return to the client list and check the file before trying again.",
                        work = {
                            edits.flush()
                            store.deleteClient(clientId)
                            trashConfirm = false
                            nav.up()
                        },
                    )
                },
            )
            PbSecondaryButton(
                label = "Cancel",
                onClick = { trashConfirm = false },
                modifier = Modifier.fillMaxWidth(),
                enabled = !action.busy,
            )
        }
    }
}

/**
 * Draws the header card's contents: an initials avatar beside the name, a meta line and a tag
 * line.
 */
@Composable
private fun Header(client: Client) {
    val pb = LocalPb.current
    Row(
        modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 56dp circle tinted with the theme's leaf colour holds the client's initials.
        Box(
            modifier = Modifier
        .size(56.dp)
        .clip(CircleShape)
        .background(pb.leafTint),
            contentAlignment = Alignment.Center,
        ) {
            Text(client.initials, style = PbFont.title, color = pb.leafPressed)
        }
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(client.fullName, style = PbFont.display(28), color = pb.ink)
            // Null or empty parts are dropped; age 42, occupation "Nurse" and an empty mobile give
            // "42 yrs · Nurse".
            val meta = listOfNotNull(
                client.age()?.let { "$it yrs" },
                client.occupation.takeIf { it.isNotEmpty() },
                client.mobile.takeIf { it.isNotEmpty() },
            )
            // With no meta parts at all, the line is left out rather than drawn empty.
            if (meta.isNotEmpty()) {
                Text(meta.joinToString(" · "), style = PbFont.body, color = pb.inkMuted)
            }
            // Tags sit on their own smaller line in the leaf colour, joined with the same middle
            // dot.
            if (client.tags.isNotEmpty()) {
                Text(client.tags.joinToString(" · "), style = PbFont.caption, color = pb.leaf)
            }
        }
    }
}
