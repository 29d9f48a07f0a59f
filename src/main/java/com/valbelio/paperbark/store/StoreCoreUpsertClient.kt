package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Client

/**
 * This holds lock and goes through mutate, like record upserts.
 */
internal suspend fun StoreCore.upsert(c: Client) =
    lock.withLock { this@upsert.mutate { upsertLocked(c) } }
