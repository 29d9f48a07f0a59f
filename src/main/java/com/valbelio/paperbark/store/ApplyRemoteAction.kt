/*
 * Passes one remote change to the store core and returns the core's Boolean result.
 */
package com.valbelio.paperbark.store

internal suspend fun applyRemoteAction(
    core: StoreCore,
    kind: String,
    id: String,
    hlc: String,
    deleted: Boolean,
    json: String,
): Boolean = core.applyRemoteLocked(kind, id, hlc, deleted, json)
