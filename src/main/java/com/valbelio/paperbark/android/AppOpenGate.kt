/*
 * Keeps the given content hidden behind an update check until that check returns a result whose
 * allowed flag is true. Each ON_START runs the injected check in a coroutine and stores the result
 * in status. Until a result allows entry, a full screen is shown instead, with a heading for the
 * checking, update-required or offline state. The job, status and error values are remembered
 * state, and refresh, the lifecycle effects and the button handlers all change them. ON_STOP
 * clears the result, so each return to the foreground runs the check again.
 */
package com.valbelio.paperbark.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbSecondaryButton
import com.valbelio.paperbark.android.ui.theme.LocalPb
import com.valbelio.paperbark.android.ui.theme.PbFont
import com.valbelio.paperbark.updates.AppUpdates
import com.valbelio.paperbark.updates.UpdateCheck
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun AppOpenGate(
    backupDirectory: File? = null,
    check: suspend () -> UpdateCheck = { AppUpdates.check("android", PaperbarkApp.VERSION) },
    content: @Composable () -> Unit,
) {
    val colors = LocalPb.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Through rememberUpdatedState, a later refresh calls the newest check lambda passed in, not
    // the one captured on first composition.
    val currentCheck = rememberUpdatedState(check)
    var job by remember { mutableStateOf<Job?>(null) }
    var status by remember { mutableStateOf<UpdateCheck?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Cancelling the previous job first means two checks never race to write status. Resetting
    // status to null puts the heading back to checking and hides the Retry and export buttons
    // until a new result arrives.
    fun refresh() {
        job?.cancel()
        status = null
        error = null
        job = scope.launch { status = currentCheck.value() }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_START) { refresh() }
    // Clearing status here removes the content while the app is stopped, so the next ON_START must
    // pass the check again before the content shows.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        job?.cancel()
        status = null
    }
    // Cancels any check still running when the gate leaves composition.
    DisposableEffect(Unit) { onDispose { job?.cancel() } }
    // Content is composed only when allowed is exactly true. A null status or a false value both
    // fall through to the gate screen below.
    if (status?.allowed == true) { content(); return }
    // Newest zip file in the backup directory, if any
    val backup = backupDirectory?.listFiles()
        ?.filter { file -> file.isFile && file.extension == "zip" }
        ?.maxByOrNull { it.lastModified() }
    Box(Modifier.fillMaxSize().background(colors.sheet).systemBarsPadding(), Alignment.TopStart) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The heading depends on status. Null means a check is pending. With updateRequired
            // set, the user is asked to update. Any other result that is not allowed is treated as
            // needing a connection.
            Text(
                when {
                    status == null -> "Checking for required updates"
                    status?.updateRequired == true -> "Update Paperbark to continue"
                    else -> "Internet connection required"
                },
                style = PbFont.display(30),
                color = colors.ink,
            )
            Text(
                "Paperbark checks its minimum supported version each time it opens. An internet connection is required before you can open your records.",
                style = PbFont.body,
                color = colors.inkMuted,
            )
            status?.let {
                if (it.updateRequired) {
                    Text(
                        "Installed: ${PaperbarkApp.VERSION}. Minimum supported: ${it.minimumVersion}.",
                        style = PbFont.body,
                        color = colors.ink,
                    )
                    PbPrimaryButton("Update Paperbark", onClick = {
                        try {
                            // status is read when the button is clicked. Any failure, such as no
                            // activity able to view the URL, becomes an error message instead of a
                            // crash.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(status!!.installUrl)))
                        } catch (e: Exception) {
                            error = "The download page could not open. Visit app-downloads.example on this device."
                        }
                    })
                }
            }
            // Retry only appears after a result exists, and it runs the same refresh path as
            // ON_START.
            if (status != null) PbSecondaryButton("Retry", onClick = ::refresh)
            Text(
                "Your existing records remain encrypted on this device. Update the app without uninstalling it to keep them.",
                style = PbFont.body,
                color = colors.inkMuted,
            )
            // backup is null when no directory was given, when listFiles returns null, or when no
            // .zip file is present. In those cases this button is not shown. Given a.zip modified
            // at 100 and b.zip at 200, b.zip is offered.
            if (status != null && backup != null) PbSecondaryButton(
                "Export existing encrypted backup",
                onClick = {
                    try {
                        // The authority must match a FileProvider declared as the package name
                        // plus ".files". A file outside that provider's configured paths makes
                        // getUriForFile throw, and the catch below handles it.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.files",
                            backup,
                        )
                        // The read-permission flag lets whichever app the user picks in the
                        // chooser open the content URI.
                        context.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("application/zip")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "Save encrypted backup",
                        ))
                    } catch (e: Exception) {
                        error = "The existing backup could not be shared. Your records have not been changed."
                    }
                },
            )
            // The message stays until the next refresh clears error.
            error?.let { Text(it, style = PbFont.body, color = colors.rust) }
        }
    }
}
