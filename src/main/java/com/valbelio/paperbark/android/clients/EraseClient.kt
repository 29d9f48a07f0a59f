/*
 * Deletes a client by id after flushing pending edits, then closes the erase confirmation and
 * navigates up.
 */
package com.valbelio.paperbark.android.clients

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.valbelio.paperbark.android.core.RecordEdits
import com.valbelio.paperbark.android.core.up
import com.valbelio.paperbark.store.PaperbarkStore

internal suspend fun eraseClient(
    edits: RecordEdits, store: PaperbarkStore, clientId: String,
    nav: NavHostController, confirmErase: MutableState<Boolean>,
) {
    // Flushing comes before the delete, so pending edits are written first.
    edits.flush()
    store.deleteClient(clientId)
    confirmErase.value = false
    nav.up()
}
