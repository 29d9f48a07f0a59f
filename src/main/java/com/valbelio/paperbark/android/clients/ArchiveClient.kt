/*
 * Archives a client by saving pending edits, storing a copy marked archived, closing the
 * confirmation and navigating up.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.domain.Client
import com.valbelio.paperbark.store.PaperbarkStore

internal suspend fun archiveClient(
    edits: RecordEdits, store: PaperbarkStore, client: Client,
    nav: NavHostController, confirmArchive: MutableState<Boolean>,
) {
    edits.flush()
    // The store gets a copy, so the passed client instance keeps its own archived value.
    store.upsert(client.copy(archived = true))
    confirmArchive.value = false
    nav.up()
}
