/*
 * Runs a vault backup from settings. It flushes pending record edits, then writes the archive on
 * the IO dispatcher. It reports the outcome through Compose state that the caller observes, and it
 * clears the busy flag at the end.
 */
package com.valbelio.paperbark.android.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.android.vault.Archives
import com.valbelio.paperbark.android.vault.VaultSession
import com.valbelio.paperbark.store.PaperbarkStore

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Write the archive. Pending edits are flushed first, then the
 *  snapshot runs on the IO dispatcher. */
internal suspend fun archiveAction(
    edits: RecordEdits,
    session: VaultSession,
    ctx: Context,
    store: PaperbarkStore,
    archiveNote: MutableState<String?>,
    archived: MutableState<File?>,
    archiving: MutableState<Boolean>,
) {
    try {
        edits.flush()
        // Archives.write runs on Dispatchers.IO, so the file work stays off the calling
        // dispatcher.
        val result = withContext(Dispatchers.IO) {
            Archives(ctx).write(store, session)
        }
        archiveNote.value = "Backed up ${result.records} records and ${result.clients} clients"
        // This points at the newest file in backupsDir, which is meant to be the archive just
        // written.
        archived.value = Archives.newest(session.backupsDir)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends as cancelled instead of showing the
        // failure note.
        throw ce
    } catch (_: Exception) {
        archiveNote.value = "That backup did not finish. Try again."
    } finally {
        // This runs in every outcome, cancellation included, so the busy flag never stays set.
        archiving.value = false
    }
}
