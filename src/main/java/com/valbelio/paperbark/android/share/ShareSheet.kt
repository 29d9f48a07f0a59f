/*
 * Builds a Compose bottom sheet that renders a client's records to a PDF and passes it to the
 * Android share chooser. Remembered state tracks the de-identify switch, a running export, the
 * prepared file, its approval, whether the preview is open and an error message. A plain export
 * renders and shares in one step. A de-identified export stores the file in prepared and opens
 * PdfReview, and sharing unlocks only after onApprove sets reviewed. Toggling the switch or
 * starting a new export clears prepared and reviewed, so an approval never carries over to a
 * different file.
 */
package com.valbelio.paperbark.android.share

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.ui.components.PbBottomSheet
import com.valbelio.paperbark.android.ui.components.PbCard
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.components.PbSwitchRow
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.diagnostics.Diagnostics
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.domain.ClientRecord
import com.valbelio.paperbark.domain.Deidentifier
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Share sheet: renders the client's records to a PDF and opens the Android chooser. A de-identified
 *  copy is prepared first and must be reviewed before it can be shared. */
@Composable
fun ShareSheet(client: Client, records: List<ClientRecord>, onDismiss: () -> Unit) {
    val store = LocalStore.current
    val colors = LocalPb.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The six flags below are held with remember, so they survive recomposition but reset when the
    // sheet leaves composition.
    var deidentified by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var prepared by remember { mutableStateOf<File?>(null) }
    var reviewed by remember { mutableStateOf(false) }
    var previewing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // The review screen needs both a rendered file and an open preview. onDone only closes it,
    // while onApprove also records approval of that exact file.
    if (previewing && prepared != null) {
        PdfReview(
            file = prepared!!,
            onDone = { previewing = false },
            onApprove = { reviewed = true; previewing = false },
        )
    }

    // While a render runs, the sheet cannot be closed by either the callback or the dismissible
    // flag.
    PbBottomSheet({ if (!exporting) onDismiss() }, dismissible = !exporting) {
        Text(
            if (records.size == 1) "Share this record" else "Share client file",
            style = PbFont.headline, color = colors.ink,
            modifier = Modifier.padding(bottom = 16.dp),
        )

        // The content height is capped at 70% of the screen, so an 800dp screen gives 560dp, and
        // taller content scrolls.
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier
                .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.7f)
                .verticalScroll(rememberScrollState()),
        ) {
            PbCard {
                // With the switch on, the header shows Deidentifier.summary instead of the full
                // name.
                row { Meta("Client", if (deidentified) Deidentifier.summary(client) else client.fullName) }
                row { Meta("Records", records.size.toString()) }
            }

            PbCard {
                row {
                    // Flipping the switch discards the prepared file, its approval, any open
                    // preview and the error, so a PDF rendered under the other setting can never
                    // be shared. The switch is locked while exporting.
                    PbSwitchRow(
                        "De-identified copy", deidentified, !exporting,
                        { deidentified = it; prepared = null; reviewed = false; previewing = false; error = null },
                    )
                }
            }

            if (deidentified) {
                Text(
                    "Uses Patient A and an age range. Removes known names, contact details, exact dates " +
                        "and signatures. Clinical notes stay, so you must review every page before sharing; " +
                        "context can still identify someone.",
                    style = PbFont.caption, color = colors.inkMuted, modifier = Modifier.padding(horizontal = 4.dp),
                )
            }

            error?.let { Text(it, style = PbFont.body, color = colors.rust) }

            Text(
                "PDF includes these records. Attachments are shared separately; use an encrypted backup to keep everything.",
                style = PbFont.caption, color = colors.inkMuted,
            )

            // These buttons exist only for a rendered de-identified copy, and sharing stays
            // disabled until the copy has been approved.
            if (deidentified && prepared != null) {
                PbSecondaryButton("Review PDF", enabled = !exporting, onClick = { previewing = true })
                PbPrimaryButton("Share reviewed PDF", enabled = !exporting && reviewed, onClick = {
                    try {
                        share(context, onDismiss, prepared!!)
                    } catch (_: Exception) {
                        error = "The sharing menu could not be opened. Try again."
                    }
                })
            }

            // Example: with the switch on and a file already prepared, the label reads "Prepare a
            // new copy", and pressing it discards the old file and its approval.
            val label = when {
                exporting -> "Preparing PDF…"
                deidentified && prepared == null -> "Prepare PDF to review"
                deidentified -> "Prepare a new copy"
                else -> "Share PDF"
            }
            PbPrimaryButton(label = label, onClick = {
                exporting = true; error = null
                // Capture the choice at click time; the switch may change while rendering.
                val hideDetails = deidentified
                prepared = null; reviewed = false; previewing = false
                scope.launch {
                    val metric = Diagnostics.begin("pdf_export")
                    try {
                        // The renderer gets the setting captured at click time, not the live
                        // switch value.
                        val file = ChartRenderer(context, store).pdf(client, records, hideDetails)
                        // A de-identified file is kept and the review opens right away. A plain
                        // file is shared immediately, which also dismisses the sheet.
                        if (hideDetails) { prepared = file; previewing = true } else share(context, onDismiss, file)
                        metric.finish("ok")
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        metric.finish("error")
                        error = "The PDF could not be completed. Try again, or make an encrypted backup in Settings to keep all records and drawings."
                    } finally { exporting = false }
                }
            }, enabled = !exporting)
        }
    }
}

/**
 * The label takes all remaining width through weight(1f), which pushes the value to the right
 * edge.
 */
@Composable
private fun Meta(label: String, value: String) {
    val colors = LocalPb.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = PbFont.value, color = colors.ink, modifier = Modifier.weight(1f))
        Text(value, style = PbFont.body, color = colors.inkMuted)
    }
}

private fun share(context: Context, onDismiss: () -> Unit, file: File) {
    // The authority is the package name plus ".files". FileProvider throws if no provider with
    // that authority covers the file's path.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    // The read-permission flag lets the app chosen in the chooser open the content URI without
    // broader file access.
    val intent = Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, "Share"))
    onDismiss()
}
