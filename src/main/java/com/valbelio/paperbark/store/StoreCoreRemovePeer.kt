package com.valbelio.paperbark.store

/**
 * This adds nothing beyond removePeerLocked; all behaviour lives there.
 */
suspend fun StoreCore.removePeer(id: String) = removePeerLocked(id)
