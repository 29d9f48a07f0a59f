/*
 * Restores records from a chosen backup. restoreAction flushes edits and stores the text returned
 * by Backup.restore. restoreFrom wraps that text in a Result for callers without Compose state.
 */
package com.valbelio.paperbark.android.settings

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.store.PaperbarkStore

import java.util.concurrent.CancellationException

/** Restore from a chosen backup. */
internal suspend fun restoreAction(
    edits: RecordEdits,
    ctx: Context,
    store: PaperbarkStore,
    uri: Uri,
    restoreMessage: MutableState<String?>,
    restoring: MutableState<Boolean>,
) {
    try {
        edits.flush()
        // On success, the message shown is whatever Backup.restore returns.
        restoreMessage.value = Backup.restore(ctx, store, uri)
    } catch (ce: CancellationException) {
        // Rethrown so cancellation is not reported as a failed restore.
        throw ce
    } catch (_: Exception) {
        restoreMessage.value = "The backup could not be restored. Check the file and try again."
    } finally {
        // Cleared on success, failure or cancellation.
        restoring.value = false
    }
}

/** Restores a readable backup through [restoreAction]; the result is the message it reports. */
internal suspend fun PaperbarkStore.restoreFrom(uri: Uri, edits: RecordEdits, ctx: Context): Result<String> {
    val message = mutableStateOf<String?>(null)
    // A throwaway busy flag is passed because only the message is read afterwards.
    restoreAction(edits, ctx, this, uri, message, mutableStateOf(true))
    // A failure inside restoreAction also arrives as Result.success, carrying the failure text.
    return Result.success(checkNotNull(message.value))
}
