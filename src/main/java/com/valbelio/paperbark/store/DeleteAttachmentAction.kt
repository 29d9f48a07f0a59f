/*
 * Deletes an attachment by id through the store core's locked delete.
 */
package com.valbelio.paperbark.store

internal suspend fun deleteAttachmentAction(core: StoreCore, id: String) {
    core.deleteAttachmentLocked(id)
}
