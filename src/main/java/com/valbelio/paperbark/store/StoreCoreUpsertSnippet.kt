package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.Snippet

/**
 * This holds lock but, unlike client and record upserts, skips mutate.
 */
internal suspend fun StoreCore.upsert(s: Snippet) =
    lock.withLock { this@upsert.upsertLocked(s) }
