/*
 * Walks the user through a two-stage erase. First it writes a zip archive of the store and vault
 * session off the main thread. Then it offers that file to the system share sheet and, once a
 * confirmation switch is on, calls the session's erase. Remembered state holds the archive file, a
 * busy flag, the confirmation and an error message. Whether the archive is null decides which
 * stage is drawn. Unfinished session changes disable both main actions and show a way back.
 */
package com.valbelio.paperbark.android.settings

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.android.core.RetentionNotice
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.ui.components.PbForm
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbSection
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.android.vault.Archives
import com.valbelio.paperbark.android.vault.LocalVaultSession
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings > Erase everything. First write a final zip archive and hand it
 *  to the share sheet; then the confirmation switch enables the destructive
 *  button. */
@Composable
fun EraseEverythingScreen(nav: NavHostController) {
    val store = LocalStore.current
    val session = LocalVaultSession.current
    val context = LocalContext.current
    val pb = LocalPb.current
    val scope = rememberCoroutineScope()
    // Observed lists, so the record and client counts shown below recompose whenever the store's
    // lists change.
    val clients by store.clients.observe()
    val records by store.records.observe()
    // Stays null until a write succeeds. While it is null the write stage is drawn; once it holds
    // a file, the share-and-erase stage replaces it.
    val archive = remember { mutableStateOf<File?>(null) }
    // True while the archive is being written or erase is running. It disables the buttons and
    // changes the write button's label.
    val working = remember { mutableStateOf(false) }
    // Starts false each time this screen enters composition, so the erase button begins disabled.
    val confirmed = remember { mutableStateOf(false) }
    // Each action clears this to null before it starts. A non-null value is shown as the caption
    // at the bottom of the form.
    val error = remember { mutableStateOf<String?>(null) }
    PbScaffold(topBar = { PbTopBar("Erase everything", { nav.popBackStack() }) }) { padding ->
        PbForm(Modifier.padding(padding)) {
            PbSection(
                "Before anything is erased",
                RetentionNotice.text +
                    " The archive is the only copy that will be left, and nobody can " +
                    "recreate it for you.",
            ) {
                row {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Lock, null, Modifier.size(22.dp), tint = pb.inkMuted)
                        Text(
                            "${records.size} records and ${clients.size} clients",
                            color = pb.ink, style = PbFont.value,
                        )
                    }
                }
            }
            // Read during composition. The same value disables the write and erase buttons and
            // shows the warning with its back button.
            val unfinished = session.hasUnfinishedChanges
            if (unfinished) {
                Text(
                    "Save, recover or discard unfinished changes before erasing " +
                        "this phone. They are not included in the final archive.",
                    color = pb.rust, style = PbFont.caption,
                )
                PbSecondaryButton(
                    "Go back to finish changes",
                    onClick = { nav.popBackStack() },
                )
            }
            val localArchive = archive.value
            if (localArchive == null) {
                // Disabled while working or while unfinished changes exist. This prevents two
                // writes at once and an archive that leaves those changes out.
                PbPrimaryButton(
                    if (working.value) "Writing the archive" else "Write the final archive",
                    enabled = !working.value && !unfinished,
                    onClick = {
                        working.value = true
                        error.value = null
                        scope.launch {
                        try {
                            // Persist pending edits before the archive copies them;
                            // unfinished changes stop the archive.
                            (store as? RecordEdits)?.flush()
                            // check throws IllegalStateException if changes are still unfinished
                            // after the flush. The generic catch below turns that into the error
                            // message, and archive stays null.
                            check(!session.hasUnfinishedChanges)
                            // The file is written on the IO dispatcher. The coroutine then resumes
                            // on the scope's dispatcher, so the state writes after it happen back
                            // on the UI side.
                            val written = withContext(Dispatchers.IO) {
                                Archives(context).write(store, session)
                            }
                            // Setting a non-null file recomposes the screen into the
                            // share-and-erase stage.
                            archive.value = written.file
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown rather than reported. The scope from
                            // rememberCoroutineScope is cancelled when this screen leaves
                            // composition.
                            throw e
                        } catch (_: Exception) {
                            error.value =
                                "The archive did not finish, so nothing has been erased. " +
                                "Finish any unfinished changes, then try again."
                        } finally {
                            // Runs on success, failure and cancellation, so the write button never
                            // stays stuck on its busy label.
                            working.value = false
                        }
                    }
                    },
                )
            } else {
                // Shares the file through a content URI whose authority is the package name plus
                // ".files". The read-permission flag lets the chosen app open that URI.
                PbPrimaryButton(
                    "Save the archive somewhere safe",
                    onClick = {
                        val uri = FileProvider.getUriForFile(
                            context, "${context.packageName}.files", localArchive,
                        )
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND)
                                    .setType("application/zip")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                "Save the archive",
                            ),
                        )
                    },
                )
                PbSection(
                    null,
                    "This phone forgets your password, your key and every note. " +
                        "Your recovery code keeps opening the archive.",
                ) {
                    row {
                        // Toggling the switch only changes confirmed, which gates the erase button
                        // below.
                        PbSwitchRow(
                            "I have saved it, and I can open it",
                            checked = confirmed.value,
                            onCheckedChange = { confirmed.value = it },
                        )
                    }
                }
                // Needs the confirmation switch on, nothing in progress, and no unfinished
                // changes.
                PbSecondaryButton(
                    "Erase everything on this phone",
                    modifier = Modifier.fillMaxWidth(),
                    destructive = true,
                    enabled = confirmed.value && !working.value && !unfinished,
                    onClick = {
                        working.value = true
                        error.value = null
                        try {
                            // Called directly in the click handler, not in a coroutine. Any
                            // exception it throws is caught just below.
                            session.erase()
                        } catch (_: Exception) {
                            // The message is chosen by checking hasUnfinishedChanges again after
                            // the failure. If changes are still unfinished, the user is told to
                            // resolve them; otherwise a generic retry message is shown.
                            error.value = if (session.hasUnfinishedChanges) {
                                "Save, recover or discard unfinished changes before " +
                                    "erasing this phone. Nothing has been erased."
                            } else {
                                "Erasing did not finish. Your files have been kept " +
                                    "where possible. Try again."
                            }
                        } finally {
                            // Resets the busy flag whether erase succeeded or threw.
                            working.value = false
                        }
                    },
                )
            }
            // Drawn after both stages, so a write or erase failure appears at the end of whichever
            // stage is showing.
            error.value?.let { Text(it, color = pb.rust, style = PbFont.caption) }
        }
    }
}
