package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ClientRecord

/**
 * This is the same path as client upsert: lock held, then mutate.
 */
internal suspend fun StoreCore.upsert(r: ClientRecord) =
    lock.withLock { this@upsert.mutate { upsertLocked(r) } }
