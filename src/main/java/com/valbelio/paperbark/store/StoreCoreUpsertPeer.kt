package com.valbelio.paperbark.store

import com.valbelio.paperbark.lan.Peer

/**
 * This holds lock around upsertPeerLocked, with no mutate wrapper, unlike client upserts.
 */
internal suspend fun StoreCore.upsertPeer(p: Peer) =
    lock.withLock { this@upsertPeer.upsertPeerLocked(p) }
