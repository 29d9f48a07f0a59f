package com.valbelio.paperbark.store

import com.valbelio.paperbark.lan.SyncEntry

import kotlin.comparisons.compareValues

/** Sync entries in ascending sequence order. */
private class ChangeSeqAscending : Comparator<SyncEntry> {
    /**
     * Equal seq values compare as 0, so a stable sort keeps their incoming order.
     */
    override fun compare(o: SyncEntry, o1: SyncEntry): Int = compareValues(o.seq, o1.seq)
}
