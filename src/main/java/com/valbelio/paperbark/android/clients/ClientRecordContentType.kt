package com.valbelio.paperbark.android.clients

import com.valbelio.paperbark.domain.ClientRecord

// All records share the default (null) content type.
private class ClientRecordContentType(private val items: List<ClientRecord>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Kept for its bounds check: an out-of-range index throws instead of returning null.
        items[index]
        return null
    }
}
