package com.valbelio.paperbark.android.clients

import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.store.PaperbarkStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes the attachment on the IO dispatcher, then clears the pending deletion.
internal suspend fun deleteAttachment(
    store: PaperbarkStore,
    attachment: Attachment,
    onDeleted: () -> Unit,
) {
    // If deleteAttachment throws, the next line is skipped, so the pending deletion is kept.
    withContext(Dispatchers.IO) { store.deleteAttachment(attachment.id) }
    // Runs after withContext returns, so the state is written on the caller's context, not IO.
    onDeleted()
}
