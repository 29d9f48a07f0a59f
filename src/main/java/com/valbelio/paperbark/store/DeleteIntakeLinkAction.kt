/*
 * Deletes an intake link by id through the store core's locked delete.
 */
package com.valbelio.paperbark.store

internal suspend fun deleteIntakeLinkAction(core: StoreCore, id: String) {
    core.deleteIntakeLinkLocked(id)
}
