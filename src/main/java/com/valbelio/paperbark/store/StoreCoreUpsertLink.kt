package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.IntakeLink

/**
 * This holds lock and writes directly, without mutate, like snippet upserts.
 */
internal suspend fun StoreCore.upsert(l: IntakeLink) =
    lock.withLock { this@upsert.upsertLocked(l) }
