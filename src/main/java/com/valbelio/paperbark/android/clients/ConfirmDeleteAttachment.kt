package com.valbelio.paperbark.android.clients

import androidx.compose.runtime.MutableState
import com.valbelio.paperbark.domain.Attachment
import com.valbelio.paperbark.store.PaperbarkStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes the attachment on the IO dispatcher, then clears the pending deletion.
internal suspend fun confirmDeleteAttachment(
    store: PaperbarkStore,
    attachment: Attachment,
    deletingState: MutableState<Attachment?>,
) {
    // If deleteAttachment throws, the next line is skipped, so deletingState keeps the attachment.
    withContext(Dispatchers.IO) { store.deleteAttachment(attachment.id) }
    // Runs after withContext returns, so the state is written on the caller's context, not IO.
    deletingState.value = null
}
