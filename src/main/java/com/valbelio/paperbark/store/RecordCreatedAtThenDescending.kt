/*
 * Refines another ordering of client records: when it reports a tie, the record with the newer
 * createdAt sorts first.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ClientRecord

class RecordCreatedAtThenDescending(
    private val previous: Comparator<ClientRecord>,
) : Comparator<ClientRecord> {
    override fun compare(a: ClientRecord, b: ClientRecord): Int {
        val byDate = previous.compare(a, b)
        // Swapping b and a reverses compareValues, so for tied records a later createdAt comes
        // first.
        return if (byDate != 0) byDate else compareValues(b.createdAt, a.createdAt)
    }
}
