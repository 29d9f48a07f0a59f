package com.valbelio.paperbark.store

import com.valbelio.paperbark.lan.ChangeWire
import com.valbelio.paperbark.lan.SyncMerge

/**
 * This returns true only when applyRemoteLocked does; the cast throws ClassCastException unless
 * this is a PaperbarkStore.
 */
suspend fun StoreCore.takeRemote(incoming: ChangeWire, peerHas: Long): Boolean = when (val verdict = SyncMerge(this as PaperbarkStore).verdict(incoming, peerHas)) {
    SyncMerge.Verdict.Apply -> applyRemoteLocked(incoming.kind, incoming.id, incoming.hlc, incoming.deleted, incoming.json)
    SyncMerge.Verdict.Skip -> false
    is SyncMerge.Verdict.Revive -> {
        // Re-stamp each revived row; the incoming change itself is not applied.
        for ((kind, id) in verdict.entities) restampLocked(kind, id)
        // This is false even when rows were re-stamped.
        false
    }
}
