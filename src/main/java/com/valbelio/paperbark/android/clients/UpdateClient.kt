/*
 * Restores a client by flushing pending edits and upserting a copy with archived set to false.
 */
package com.valbelio.paperbark.android.clients

import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.store.PaperbarkStore

internal suspend fun updateClient(edits: RecordEdits, store: PaperbarkStore, client: Client) {
    edits.flush()                                           // save pending edits before restoring
    store.upsert(client.copy(archived = false))
}
