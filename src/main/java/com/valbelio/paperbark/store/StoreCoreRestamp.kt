package com.valbelio.paperbark.store

/**
 * This adds nothing beyond restampLocked; all behaviour lives there.
 */
suspend fun StoreCore.restamp(kind: String, id: String) = restampLocked(kind, id)
