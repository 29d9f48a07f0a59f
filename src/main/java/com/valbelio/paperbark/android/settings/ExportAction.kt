package com.valbelio.paperbark.android.settings

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider

import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.store.PaperbarkStore

import java.util.concurrent.CancellationException

/** Write the readable archive and hand it to the share sheet. */
internal suspend fun exportAction(
    edits: RecordEdits,
    ctx: Context,
    store: PaperbarkStore,
    restoreMessage: MutableState<String?>,
    exporting: MutableState<Boolean>,
) {
    try {
        // Flush first so the exported copy holds pending edits.
        edits.flush()
        val file = Backup.export(ctx, store)
        // Share the file through a content:// URI with read permission granted.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
        // A failure to launch the chooser also lands in the error branch.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "Share readable copy",
            ),
        )
    } catch (ce: CancellationException) {
        // Cancellation must propagate, not show the export error message.
        throw ce
    } catch (_: Exception) {
        restoreMessage.value = "The readable copy could not be exported. Try again."
    } finally {
        // Cleared on every exit, including cancellation.
        exporting.value = false
    }
}

/**
 * Exports the readable copy through [exportAction]. It reports only a failure, so success gives
 * a reminder that the copy is unencrypted.
 */
internal suspend fun PaperbarkStore.exportReadable(edits: RecordEdits, ctx: Context): Result<String> {
    val failure = mutableStateOf<String?>(null)
    exportAction(edits, ctx, this, failure, mutableStateOf(true))
    return failure.value?.let { Result.failure(IllegalStateException(it)) }
        ?: Result.success("The readable copy went to the share menu. It is not encrypted, so keep it somewhere safe.")
}
