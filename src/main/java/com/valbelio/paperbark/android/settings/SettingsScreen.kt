/*
 * Renders the settings screen as one form of sections: form templates, profile, account, devices,
 * security, appearance, signature, backups and files, diagnostics and about. Settings and
 * templates are observed from the store. Edits go back through saveSetting, which sends a change
 * function to the store in the composition's coroutine scope and counts how many saves are still
 * pending. The file actions share four busy flags, which filesBusy combines, and each file button
 * checks it before starting anything. Outcomes of restore and export go to restoreMessage, which
 * the Restore dialog at the end shows; backup and share outcomes go to backupNote, a caption under
 * the buttons.
 */
package com.valbelio.paperbark.android.settings

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.auth.AccountRow
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.RetentionNotice
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.fields.SignaturePng
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbDropdown
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import com.valbelio.paperbark.android.ui.components.PbTextField
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.buttonRow
import com.valbelio.paperbark.android.ui.components.navRow
import com.valbelio.paperbark.android.ui.theme.Appearance
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.android.vault.Archives
import com.valbelio.paperbark.android.vault.LocalVaultSession
import com.valbelio.paperbark.domain.Settings
import com.valbelio.paperbark.domain.TemplateKind
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.time.Instant

/** User-facing name for a [TemplateKind]. */
val TemplateKind.label: String
    get() = when (this) {
        // This when has no else branch, so it must cover every kind; a new TemplateKind needs a
        // label here before the code compiles.
        TemplateKind.intake -> "Intake"
        TemplateKind.session -> "Session"
        TemplateKind.program -> "Program"
    }

/**
 * Settings screen. Every piece of UI state lives in remember calls here, so it is lost when the
 * screen leaves composition.
 */
@Composable
fun SettingsScreen(nav: NavHostController) {
    val store = LocalStore.current
    val edits = LocalRecordEdits.current
    val look = LocalPb.current
    val context = LocalContext.current
    // Work launched in this scope is cancelled when the screen leaves composition, and then its
    // onSuccess and onFailure state updates never run.
    val scope = rememberCoroutineScope()

    val settings by store.settings.observe()
    val storedTemplates by store.templates.observe()
    // The observed templates serve only as a key: each time they change, the list is rebuilt with
    // store.currentTemplates() and not read from storedTemplates itself.
    val templates = remember(storedTemplates) { store.currentTemplates() }

    var settingsProblem by remember { mutableStateOf<String?>(null) }
    var restoreMessage by remember { mutableStateOf<String?>(null) }
    // Set from the moment a picked file is handed to restoreFrom until that call returns.
    var importing by remember { mutableStateOf(false) }
    var showExportDialog by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var backingUp by remember { mutableStateOf(false) }
    // True while the document picker for a readable backup is open.
    var restoring by remember { mutableStateOf(false) }

    // Reads the four flags on every call, so a button tap sees the current state and not the state
    // from the last composition.
    fun filesBusy() = exporting || importing || backingUp || restoring

    // The callback gets null when the user backs out of the document picker.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        restoring = false
        // restoring is cleared first. Otherwise filesBusy would always be true here and no restore
        // would ever start. A null uri only ends the picker state.
        if (uri != null && !filesBusy()) {
            importing = true
            scope.launch {
                // restoreFrom returns a Result, and its success value is the text shown in the
                // Restore dialog.
                store.restoreFrom(uri, edits, context)
                    .onSuccess {
                        importing = false
                        // The restore reports its own outcome, which may be that nothing was restored.
                        restoreMessage = it
                    }
                    .onFailure { cause ->
                        importing = false
                        // Used when the failure carries no message of its own.
                        restoreMessage = cause.message ?: "That backup could not be restored."
                    }
            }
        }
    }

    // Each profile field shows what was typed at once, and its saves catch up behind it. The
    // store's values are taken in whenever no save is pending, as after a sync or a restore.
    var profile by remember { mutableStateOf(settings) }
    // Counts saves that have been launched but have not finished. For example, typing "Ann"
    // quickly launches three saves, and while any of them is outstanding, store emissions of "A"
    // or "An" cannot overwrite the field.
    var savesPending by remember { mutableIntStateOf(0) }
    // Runs again each time the observed settings change, but copies them into profile only when
    // the counter is zero.
    LaunchedEffect(settings) { if (savesPending == 0) profile = settings }

    // Passes a transform, not a finished Settings value, so the store applies the change itself
    // and each save carries only its own field.
    fun saveSetting(change: (Settings) -> Settings) {
        // Incremented before launching, so the LaunchedEffect above sees a pending save even
        // before the coroutine starts.
        savesPending++
        scope.launch {
            try {
                store.updateSettings(change)
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a screen leaving composition is not reported as a
                // failed save. The finally block still runs.
                throw cause
            } catch (e: Exception) {
                settingsProblem = "That setting could not be saved. Try changing it again."
                // Returning here skips the line that clears the problem, so the message stays
                // until a later save succeeds.
                return@launch
            } finally {
                // Runs on success, failure and cancellation alike, so the counter always returns
                // to zero once the save ends.
                savesPending--
            }
            // Only a save that reaches this line clears an earlier problem message.
            settingsProblem = null
        }
    }

    PbScaffold({ PbTopBar("Settings") }) { pad ->
        PbForm(Modifier.padding(pad)) {
            PbSection("Forms", "") {
                // Shown in the warning colour only while a notice is set.
                TemplateDraft.notice?.let { notice ->
                    row { Text(notice, color = look.rust, style = PbFont.caption) }
                }
                // Leads to the same "new", version 0 route as the New form row below.
                if (TemplateDraft.blocked) {
                    navRow("Review unfinished form") { nav.navigate(Routes.template("new", 0)) }
                }
                // Offered only when a draft exists and has changes. A blank draft name is listed
                // as "New form".
                TemplateDraft.template?.takeIf { TemplateDraft.hasChanges }?.let { draft ->
                    navRow("Resume unfinished form", detail = draft.name.ifBlank { "New form" }) {
                        nav.navigate(Routes.template(draft.id, draft.version))
                    }
                }
                // Each row opens its template by id and version, with the kind's label as detail.
                templates.forEach { template ->
                    navRow(template.name, detail = template.kind.label) {
                        nav.navigate(Routes.template(template.id, template.version))
                    }
                }
                navRow("New form", icon = Icons.Outlined.Add) { nav.navigate(Routes.template("new", 0)) }
            }

            // Placed between sections, so any failed save shows here whichever field caused it.
            settingsProblem?.let { Text(it, color = look.rust, style = PbFont.body) }

            PbSection("Profile", "") {
                row {
                    // Each profile field first updates the local copy, so the text follows the
                    // keyboard, then queues a save of just that property.
                    PbTextField(
                        value = profile.practitionerName,
                        onValueChange = { value -> profile = profile.copy(practitionerName = value); saveSetting { it.copy(practitionerName = value) } },
                        label = "Your name",
                        placeholder = "Shown on exports",
                        capitalization = KeyboardCapitalization.Words,
                    )
                }
                row {
                    PbTextField(
                        value = profile.practiceName,
                        onValueChange = { value -> profile = profile.copy(practiceName = value); saveSetting { it.copy(practiceName = value) } },
                        label = "Practice",
                        placeholder = "Optional",
                        capitalization = KeyboardCapitalization.Words,
                    )
                }
                row {
                    PbTextField(
                        value = profile.practitionerEmail,
                        onValueChange = { value -> profile = profile.copy(practitionerEmail = value); saveSetting { it.copy(practitionerEmail = value.trim()) } },
                        label = "Email",
                        placeholder = "Optional",
                        keyboardType = KeyboardType.Email,
                        capitalization = KeyboardCapitalization.None,
                    )
                }
                row {
                    PbTextField(
                        value = profile.practitionerPhone,
                        onValueChange = { value -> profile = profile.copy(practitionerPhone = value); saveSetting { it.copy(practitionerPhone = value) } },
                        label = "Phone",
                        placeholder = "Optional",
                        keyboardType = KeyboardType.Phone,
                        capitalization = KeyboardCapitalization.None,
                    )
                }
            }

            PbSection("Account") {
                row { AccountRow() }
            }

            DevicesSection()

            // The session is read here and used both by the security switches and by the backup
            // section below.
            val session = LocalVaultSession.current
            PbSection("Security", "") {
                if (session.biometricsAvailable) {
                    row {
                        // The switch shows what the session reports, not a local state.
                        PbSwitchRow("Unlock with your fingerprint", session.biometricsRemembered) { on ->
                            if (on) {
                                // A failure to enable is caught and dropped here, with no message
                                // shown.
                                runCatching { session.rememberForBiometrics() }
                            } else {
                                session.forgetBiometrics()
                            }
                        }
                    }
                }
                buttonRow("Change encryption password") { nav.navigate(Routes.CHANGE_PASSWORD) }
                buttonRow("Lock now") { session.lock() }
                row {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Auto-lock after", Modifier.weight(1f), color = look.ink, style = PbFont.value)
                        // Shows the stored minutes, so a stored value outside the list, such as
                        // 30, still appears as "30 min".
                        PbDropdown(
                            "${settings.autoLockMinutes} min",
                            listOf(1, 5, 15, 60).map { "$it min" },
                        ) { value ->
                            value.removeSuffix(" min").toIntOrNull()?.let { minutes ->
                                saveSetting { it.copy(autoLockMinutes = minutes) }
                            }
                        }
                    }
                }
            }

            PbSection("Appearance") {
                // Selection is kept by name: tapping saves option.name, and the check mark
                // compares settings.appearance with that name.
                Appearance.all.forEach { option ->
                    row {
                        Row(
                            Modifier.fillMaxWidth().clickable { saveSetting { it.copy(appearance = option.name) } },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The theme's own sheet/bark/leaf palette, not the active theme's.
                            Box(
                                Modifier.size(28.dp).clip(CircleShape).background(option.sheet)
                                    .border(1.dp, option.bark, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(Modifier.size(18.dp).clip(CircleShape).background(option.leaf))
                            }
                            Column(Modifier.weight(1f)) {
                                Text(option.name, color = look.ink, style = PbFont.title)
                                Text(option.blurb, color = look.inkMuted, style = PbFont.caption)
                            }
                            if (settings.appearance == option.name) {
                                Icon(Icons.Outlined.Check, contentDescription = "Selected", tint = look.leaf)
                            }
                        }
                    }
                }
            }

            PbSection("Signature") {
                row {
                    // Keyed on the stored bytes, so decoding runs again only when the signature
                    // changes. A null signature gives the drawing prompt.
                    val signature = remember(settings.signaturePng) {
                        settings.signaturePng?.let { SignaturePng.decode(it) }
                    }
                    Box(Modifier.fillMaxWidth().clickable { nav.navigate(Routes.SIGNATURE) }) {
                        if (signature != null) {
                            Image(
                                signature.asImageBitmap(),
                                "Signature",
                                Modifier.height(60.dp),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Icon(Icons.Outlined.Draw, null, Modifier.size(22.dp), tint = look.leaf)
                                Text("Draw your signature", color = look.ink, style = PbFont.value)
                            }
                        }
                    }
                }
            }

            // Read once from the backups folder. Because it has no key, it is refreshed on this
            // screen only by a successful Back up now.
            var lastBackup by remember { mutableStateOf(Archives.newest(session.backupsDir)) }
            var backupNote by remember { mutableStateOf<String?>(null) }
            PbSection(
                "Your files",
                "An archive is encrypted with your password and carries its own decryptor, so it opens on any computer years from now, with or without Paperbark.\n\n" + RetentionNotice.text,
            ) {
                row {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The warning icon and colour both follow this one value, which may be
                        // computed from a null lastBackup.
                        val overdue = Archives.isOverdue(lastBackup)
                        Icon(
                            if (overdue) Icons.Outlined.Warning else Icons.Outlined.Schedule,
                            null,
                            Modifier.size(22.dp),
                            tint = if (overdue) look.warning else look.inkMuted,
                        )
                        Text(
                            lastBackup?.let {
                                "Last backed up " + Fmt.dateTime(Instant.fromEpochMilliseconds(it.lastModified()))
                            } ?: "No backup yet",
                            color = if (overdue) look.warning else look.inkMuted,
                            style = PbFont.value,
                        )
                    }
                }
                // The button's label shows the running state, but a tap while any file action runs
                // does nothing.
                buttonRow(if (backingUp) "Backing up" else "Back up now", Icons.Outlined.Lock) {
                    if (!filesBusy()) {
                        backingUp = true
                        scope.launch {
                            session.backUp(store, edits, context)
                                .onSuccess {
                                    backingUp = false
                                    backupNote = null
                                    // The file returned by the backup becomes the newest backup,
                                    // which also brings up the share button below.
                                    lastBackup = it
                                }
                                .onFailure {
                                    backingUp = false
                                    backupNote = it.message ?: "The backup could not be prepared."
                                }
                        }
                    }
                }
                // The share button exists only once a backup file is known.
                lastBackup?.let { file ->
                    buttonRow("Send a copy somewhere safe", Icons.Outlined.FileUpload) {
                        try {
                            // The authority must match a FileProvider declared for the app.
                            // getUriForFile throws if the file lies outside that provider's
                            // configured paths.
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                            // startActivity can also throw. Either failure lands in the catch
                            // below, which leaves the backup in place and only sets a note.
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("application/zip")
                                        .putExtra(Intent.EXTRA_STREAM, uri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                    "Send a copy",
                                ),
                            )
                        } catch (e: Exception) {
                            backupNote = "The share menu could not open. Your backup is saved; try again."
                        }
                    }
                }
                backupNote?.let { note ->
                    row { Text(note, color = look.inkMuted, style = PbFont.caption) }
                }
                // This only opens the warning dialog, and the export itself starts from that
                // dialog's confirm button.
                buttonRow(if (exporting) "Exporting…" else "Export readable copy", Icons.Outlined.FileUpload) {
                    if (!filesBusy()) showExportDialog = true
                }
                buttonRow("Restore from an archive", Icons.Outlined.Lock) {
                    if (!filesBusy()) nav.navigate(Routes.RESTORE_ARCHIVE)
                }
                buttonRow(if (importing) "Restoring…" else "Import readable backup", Icons.Outlined.FileDownload) {
                    if (!filesBusy()) {
                        // Set before the picker opens, so the other file buttons stay blocked
                        // while it is on screen.
                        restoring = true
                        restoreLauncher.launch(
                            arrayOf("application/zip", "application/json", "application/octet-stream", "*/*"),
                        )
                    }
                }
                // Like the other file actions, erasing cannot be opened while one is running.
                buttonRow("Erase everything on this phone", Icons.Outlined.Delete) {
                    if (!filesBusy()) nav.navigate(Routes.ERASE_EVERYTHING)
                }
            }

            DiagnosticsSection()

            PbSection("About") {
                row {
                    Text(
                        "Body figure from Z-Anatomy (CC BY-SA 4.0), built on BodyParts3D © DBCLS (CC BY-SA 2.1 JP).",
                        color = look.inkMuted,
                        style = PbFont.caption,
                    )
                }
                row {
                    Text(
                        "Client data never goes to a server. It stays on your own devices, and leaves only when you share it.",
                        color = look.inkMuted,
                        style = PbFont.caption,
                    )
                }
            }
        }
    }

    // The dialog is drawn outside the scaffold, so it appears above the whole form.
    if (showExportDialog) {
        PbDialog(
            "Export readable copy?",
            "This copy is not encrypted. Anyone with the file can read the client details and notes. Use Back up now for an encrypted backup.",
            { showExportDialog = false },
        ) {
            PbPrimaryButton("Export readable copy") {
                // The dialog is closed before exporting starts, so the button cannot be pressed
                // twice from the same dialog.
                showExportDialog = false
                exporting = true
                scope.launch {
                    store.exportReadable(edits, context)
                        .onSuccess {
                            exporting = false
                            // The export reuses restoreMessage, so its outcome shows in the dialog
                            // titled Restore.
                            restoreMessage = it
                        }
                        .onFailure {
                            exporting = false
                            restoreMessage = it.message ?: "The readable copy could not be exported."
                        }
                }
            }
            PbSecondaryButton("Cancel") { showExportDialog = false }
        }
    }

    PairingDialogs()

    // Shown whenever a restore or export message is set. Both dismissing and OK clear it, which
    // also closes the dialog.
    restoreMessage?.let { message ->
        PbDialog("Restore", message, { restoreMessage = null }) {
            PbPrimaryButton("OK") { restoreMessage = null }
        }
    }
}
