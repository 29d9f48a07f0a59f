/*
 * Shows a Compose dialog that offers an encrypted backup, but only when there are clients or
 * records, Archives reports the newest backup overdue, bypass is false and no snooze is active. A
 * snooze time kept in private SharedPreferences controls whether it appears, and close writes that
 * time and then hides the dialog. Tapping the backup button flushes pending edits and writes an
 * archive on the IO dispatcher. Once that file exists, the dialog switches to a share button and a
 * Done button.
 */
package com.valbelio.paperbark.android.vault

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import com.valbelio.paperbark.android.core.LocalRecordEdits
import com.valbelio.paperbark.android.core.LocalStore
import com.valbelio.paperbark.android.ui.components.PbDialog
import com.valbelio.paperbark.android.ui.components.PbPrimaryButton
import com.valbelio.paperbark.android.ui.components.PbTextButton
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preference key for an epoch-millisecond time; until that time passes, the nudge stays hidden.
 */
private const val SNOOZE = "backupNudgeSnoozedUntil"

/**
 * A dismissible dialog offering a manual encrypted backup when one is overdue. The user can
 * always choose "Remind me tomorrow" and carry on; a failure stays in place with a brief message.
 */
@Composable
fun BackupNudge(bypass: Boolean = false) {
    val ctx = LocalContext.current
    val store = LocalStore.current
    val edits = LocalRecordEdits.current
    val session = LocalVaultSession.current
    val scope = rememberCoroutineScope()

    var problem by remember { mutableStateOf<String?>(null) }
    var showing by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    // When this is non-null, the dialog shows the share buttons instead of the backup buttons.
    var written by remember { mutableStateOf<File?>(null) }
    // Computed once when first remembered and refreshed after each successful write.
    var newest by remember { mutableStateOf(Archives.newest(session.backupsDir)) }

    // With a Unit key this runs once on entering composition, so later store changes do not show
    // or hide the dialog; showing starts false, so nothing is drawn before this check.
    LaunchedEffect(Unit) {
        // Only nudge when there is something to back up, a backup is overdue and no snooze is active.
        showing = !bypass &&
            (store.clients.value.isNotEmpty() || store.records.value.isNotEmpty()) &&
            Archives.isOverdue(newest) &&
            Clock.System.now().toEpochMilliseconds() > snoozedUntil(ctx)
    }

    if (!showing) return

    // Copied into a local val so the smart cast to non-null works; a delegated var cannot be smart
    // cast.
    val file = written
    PbDialog(
        title = "Time for a backup",
        body = "Keep an encrypted copy outside this device so you can recover your records " +
            "if it is lost.",
        onDismiss = { if (!working) close(ctx, days = 1) { showing = false } },
    ) {
        problem?.let { Text(it) }
        if (file != null) {
            PbPrimaryButton(
                label = "Send a copy somewhere safe",
                onClick = {
                    try {
                        // The authority must match a FileProvider declared as packageName plus
                        // ".files"; a file outside its configured paths throws, and the catch
                        // below handles that.
                        val uri = FileProvider.getUriForFile(
                            ctx,
                            ctx.packageName + ".files",
                            file,
                        )
                        // The read-grant flag lets the chosen app open the content URI.
                        val share = Intent(Intent.ACTION_SEND)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        ctx.startActivity(Intent.createChooser(share, "Send a copy"))
                    } catch (_: Exception) {
                        problem = "The share menu could not open. Your backup is saved; try again."
                    }
                },
            )
            // A finished backup snoozes the nudge for a week instead of a day.
            PbTextButton(
                text = "Done",
                onClick = { close(ctx, days = 7) { showing = false } },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            PbPrimaryButton(
                label = if (working) "Backing up" else "Back up now",
                onClick = {
                    working = true
                    scope.launch {
                        problem = null
                        try {
                            // Flush pending edits so the copy includes them.
                            edits.flush()
                            // Write the archive off the main thread.
                            written = withContext(Dispatchers.IO) {
                                Archives(ctx).write(store, session).file
                            }
                            newest = Archives.newest(session.backupsDir)
                        } catch (c: CancellationException) {
                            // Cancellation, for example when the dialog leaves composition, is
                            // rethrown so it is not reported as a failed backup.
                            throw c
                        } catch (_: Exception) {
                            problem = "Backup could not be completed. Try again or open Backups in Settings."
                        } finally {
                            // Runs on success, failure and cancellation, so the buttons never stay
                            // disabled.
                            working = false
                        }
                    }
                },
                enabled = !working,
            )
            PbTextButton(
                text = "Remind me tomorrow",
                onClick = { close(ctx, days = 1) { showing = false } },
                enabled = !working,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

private fun close(ctx: Context, days: Int, hide: () -> Unit) {
    // The 24L makes the product a Long, which avoids Int overflow; for days = 7 it adds
    // 604,800,000 ms to the current time.
    prefs(ctx).edit().putLong(
        SNOOZE,
        Clock.System.now().toEpochMilliseconds() + days * 24L * 60 * 60 * 1000,
    ).apply()
    hide()
}

/**
 * The default of 0 means the current time always exceeds it when no snooze has been saved.
 */
private fun snoozedUntil(ctx: Context): Long = prefs(ctx).getLong(SNOOZE, 0L)

private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("paperbark.ui", Context.MODE_PRIVATE)
