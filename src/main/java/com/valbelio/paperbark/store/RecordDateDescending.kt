/*
 * Orders client records by date with the latest first, because the arguments to compareValues are
 * swapped.
 */
package com.valbelio.paperbark.store

import com.valbelio.paperbark.domain.ClientRecord

class RecordDateDescending : Comparator<ClientRecord> {
    override fun compare(a: ClientRecord, b: ClientRecord): Int = compareValues(b.date, a.date)
}
