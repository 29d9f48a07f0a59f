/*
 * Deletes a snippet by id through the store core's locked delete.
 */
package com.valbelio.paperbark.store

internal suspend fun deleteSnippetAction(core: StoreCore, id: String) {
    core.deleteSnippetLocked(id)
}
