package com.valbelio.paperbark.store

import com.valbelio.paperbark.lan.SyncEntry

/** Sync entries in ascending sequence order. */
private class ChangeSeqAscending : Comparator<SyncEntry> {
    /**
     * Equal seq values compare as 0, so a stable sort keeps their incoming order.
     */
    override fun compare(a: SyncEntry, b: SyncEntry): Int = compareValues(a.seq, b.seq)
}
