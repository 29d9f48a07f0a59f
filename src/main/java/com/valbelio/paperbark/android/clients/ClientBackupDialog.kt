/*
 * Builds an encrypted backup of all clients inside a dialog, then hands the file to another app
 * through the system share sheet. The archive state drives two stages: first a create button that
 * flushes edits, checks attachments and writes the archive off the main thread; once a file
 * exists, a send button that shares it. Both steps run through one ClientAction bound to this
 * composition's coroutine scope, and its busy flag disables every button and blocks dismissal
 * while work runs.
 */
package com.valbelio.paperbark.android.clients

import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.android.vault.Archives
import com.valbelio.paperbark.android.vault.LocalVaultSession
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates an encrypted archive of all clients and lets the user send it
 * somewhere outside this phone.
 */
@Composable
fun ClientBackupDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val store = LocalStore.current
    val edits = LocalRecordEdits.current
    val session = LocalVaultSession.current
    val scope = rememberCoroutineScope()
    // Keyed on scope, so the same ClientAction, with its busy and error state, is kept across
    // recompositions.
    val action = remember(scope) { ClientAction(scope) }
    // Stays null until a write returns; a non-null value switches the dialog to its send stage.
    var archive by remember { mutableStateOf<File?>(null) }

    PbDialog(
        title = "Back up all clients first",
        body = "This encrypted archive includes every client, all their records and attachments. It uses your encryption password. Save a copy outside this phone before returning to archive or erase the client.",
        onDismiss = { if (!action.busy) onDismiss() },
    ) {
        // Any error text held by the action is shown above the buttons in the theme's rust colour.
        action.error?.let {
            Text(it, color = LocalPb.current.rust, style = PbFont.body)
        }
        if (archive == null) {
            PbPrimaryButton(
                label = if (action.busy) "Backing up…" else "Create encrypted backup",
                enabled = !action.busy,
                onClick = {
                    action.run(
                        message = "The backup did not finish. Check that your attachments are available and try again. Nothing was erased.",
                    ) {
                        // Flushed before the archive is built, so edits still pending in
                        // LocalRecordEdits are handed on before the store is read.
                        edits.flush()
                        // Both the attachment checks and the archive write run on the IO
                        // dispatcher, off the main thread.
                        val file = withContext(Dispatchers.IO) {
                            // Every attachment must be present on disk before archiving
                            store.attachments.value.forEach { attachment ->
                                check(store.attachmentPath(attachment)?.let { File(it).isFile } == true)
                            }
                            // Only reached when no check has thrown; an attachment whose path is
                            // null counts as missing and stops the write.
                            Archives(context).write(store, session).file
                        }
                        // Set only after a write has finished, so a failed attempt leaves the
                        // create button in place.
                        archive = file
                    }
                },
            )
        } else {
            Text("Backup created. Send this copy somewhere safe; it contains all clients.", style = PbFont.body)
            PbPrimaryButton(
                label = "Send encrypted backup",
                enabled = !action.busy,
                onClick = {
                    action.run("Couldn’t open sharing. The encrypted backup is still on this phone; try again.") {
                        // The authority is the package name plus ".files". The !! is needed
                        // because a delegated property cannot be smart-cast, though this branch
                        // only renders when archive is non-null.
                        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", archive!!)
                        // The read-URI grant lets the chosen app open the zip through the content
                        // URI.
                        context.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("application/zip")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                "Save encrypted backup",
                            ),
                        )
                    }
                },
            )
        }
        // Like outside dismissal, this is disabled while the action is busy.
        PbSecondaryButton("Return to client", enabled = !action.busy, onClick = onDismiss)
    }
}
