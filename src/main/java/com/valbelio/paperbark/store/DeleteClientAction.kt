/*
 * Deletes a client by id through the store core's locked delete.
 */
package com.valbelio.paperbark.store

internal suspend fun deleteClientAction(core: StoreCore, id: String) {
    core.deleteClientLocked(id)
}
