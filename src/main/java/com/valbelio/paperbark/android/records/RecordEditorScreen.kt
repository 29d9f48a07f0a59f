/*
 * Shows one stored record in an editor whose bottom bar switches on the record's signed state:
 * unsigned records offer Sign & lock, and signed ones show the signing time and a way to write an
 * addendum. Signing rewrites the stored record through `stampSavedSignature` and `sealed`, then
 * writes an archive of the store on the IO dispatcher. Sharing first flushes pending edits from
 * `LocalRecordEdits` so the share sheet opens only after that flush succeeds. Exceptions caught in
 * the share, sign and addendum coroutines all set the single `actionError` message, which is shown
 * as a dialog.
 */
package com.valbelio.paperbark.android.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.Fmt
import com.valbelio.paperbark.android.core.Routes
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.core.observe
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.android.share.ShareSheet
import com.valbelio.paperbark.android.ui.components.PbBarIcon
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbScaffold
import com.valbelio.paperbark.android.ui.components.PbTopBar
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbTextButton
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.vault.Archives
import com.valbelio.paperbark.android.vault.LocalVaultSession
import com.valbelio.paperbark.store.newId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The record editor: signing locks a record, and later corrections go in as an addendum. */
@Composable
fun RecordEditorScreen(nav: NavHostController, recordId: String) {
    val store = LocalStore.current
    val edits = LocalRecordEdits.current
    // Shared by all three action paths, and null means no error dialog. A later failure replaces
    // an earlier message that was not dismissed.
    var actionError by remember { mutableStateOf<String?>(null) }
    // Set true when signing is confirmed and reset in the coroutine's finally block, so Sign &
    // lock stays disabled while the update and archive write run.
    var saving by remember { mutableStateOf(false) }
    val appearance = LocalPb.current
    val scope = rememberCoroutineScope()
    val records by store.records.observe()
    val settings by store.settings.observe()
    // When no observed record matches `recordId`, the composable returns before drawing anything.
    // It is re-run whenever the records flow emits.
    val record = records.firstOrNull { it.id == recordId } ?: return
    // The lookup uses both the template id and the version stored on the record. A null result
    // makes the top bar fall back to "Record".
    val template = store.template(record.templateId, record.templateVersion)
    var showShare by remember { mutableStateOf(false) }
    var showSign by remember { mutableStateOf(false) }
    var showAddendum by remember { mutableStateOf(false) }
    val session = LocalVaultSession.current
    val context = LocalContext.current
    // May be null, and the share sheet is only composed when a client was found.
    val client = store.client(record.clientId)

    PbScaffold(topBar = {
        PbTopBar(
            template?.name ?: "Record",
            onBack = { nav.up() },
            subline = client?.firstName,
        ) {
            PbBarIcon(Icons.Outlined.AttachFile, "Attachments", onClick = { nav.navigate(Routes.attachments(record.clientId, record.id)) })
            PbBarIcon(
                Icons.Outlined.Share, "Share", onClick = {
                    scope.launch {
                        try {
                            // If the flush throws, `showShare` is never set, so the sheet does not
                            // open and the user is asked to retry.
                            edits.flush()
                            showShare = true
                        } catch (exception: Exception) {
                            actionError = "Save your changes before sharing. Tap Retry."
                        }
                    }
                },
            )
        }
    }, bottomBar = {
        if (record.isSigned) {
            Column(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().background(appearance.wetland).padding(12.dp),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Verified, null, Modifier.size(18.dp), tint = appearance.onWetland)
                    // When `signedAt` is null, `orEmpty` leaves the banner reading just "Signed"
                    // with no time after it.
                    Text("  Signed ${record.signedAt?.let(Fmt::dateTime).orEmpty()}", color = appearance.onWetland, style = PbFont.date)
                }
                PbTextButton("Write an addendum", Modifier.fillMaxWidth(), onClick = { showAddendum = true })
            }
        } else {
            // While the record is unsigned, this is the only bottom-bar action.
            PbPrimaryButton("Sign & lock", onClick = { showSign = true }, enabled = !saving, destructive = true)
        }
    }) { pad ->
        RecordForm(nav = nav, record = record, modifier = Modifier.padding(pad))
    }

    // If `client` is null, `showShare` can still be true but nothing is drawn.
    if (showShare && client != null) {
        ShareSheet(client = client, records = listOf(record), onDismiss = { showShare = false })
    }

    if (showSign) PbDialog(
        title = "Sign and lock this record?",
        body = "A signed record can't be edited afterwards. Corrections go in as an addendum, and your saved signature is stamped on it.",
        onDismiss = { showSign = false },
        actions = {
            PbPrimaryButton(
                "Sign & lock", destructive = true,
                onClick = {
                    showSign = false
                    saving = true
                    scope.launch {
                        try {
                            // Reads the signature from the settings state as it is when the
                            // coroutine runs, not as it was when the dialog opened.
                            val signature = settings.signaturePng
                            // The signature is stamped onto the record's current stored copy, and
                            // `sealed()` is applied to that stamped result inside one update.
                            store.updateRecord(record.id) { current ->
                                stampSavedSignature(current, template, signature).sealed()
                            }
                            // Runs only after the update returns, so the archive is written from
                            // the store after signing. If the archive write fails, the record
                            // stays signed but the error dialog still appears.
                            withContext(Dispatchers.IO) {
                                Archives(context).write(store, session)
                            }
                        } catch (exception: Exception) {
                            actionError = "The record or its backup could not be saved. Check the record and retry."
                        } finally {
                            // Runs on success and on failure, so the sign button is re-enabled
                            // either way.
                            saving = false
                        }
                    }
                },
            )
            PbSecondaryButton("Cancel", Modifier.fillMaxWidth(), onClick = { showSign = false })
        },
    )

    // Dismissing the dialog or tapping OK clears the message and closes it.
    actionError?.let { message ->
        PbDialog("Could not finish", message, { actionError = null }, actions = {
            PbPrimaryButton("OK", onClick = { actionError = null })
        })
    }

    if (showAddendum) AddendumDialog(
        original = record, onDismiss = { showAddendum = false },
        onConfirm = { reason ->
            showAddendum = false
            scope.launch {
                try {
                    // The addendum gets a fresh id from `newId` and the reason entered in the
                    // dialog.
                    val addendum = record.addendum(newId(), reason)
                    store.upsert(addendum)
                    // Navigation happens only after `upsert` returns. On failure the user stays on
                    // the signed record and sees the error message.
                    nav.navigate(Routes.record(addendum.id))
                } catch (exception: Exception) {
                    actionError = "The addendum could not be saved. Please try again."
                }
            }
        },
    )
}
