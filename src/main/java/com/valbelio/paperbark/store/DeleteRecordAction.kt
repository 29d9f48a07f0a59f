/*
 * Deletes a record by id through the store core's locked delete.
 */
package com.valbelio.paperbark.store

internal suspend fun deleteRecordAction(core: StoreCore, id: String) {
    core.deleteRecordLocked(id)
}
