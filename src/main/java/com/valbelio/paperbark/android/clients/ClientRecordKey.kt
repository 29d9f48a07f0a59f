/*
 * Adapts a key function over index and record into an index-only key lookup on a list.
 */
package com.valbelio.paperbark.android.clients

import com.valbelio.paperbark.domain.ClientRecord

private class ClientRecordKey(
    private val key: (Int, ClientRecord) -> Any,
    private val items: List<ClientRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
